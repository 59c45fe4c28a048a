/*
 * Wraps one of four AppBridge tasks in a Runnable, chosen by the action code, so a bridge task can
 * be passed wherever a Runnable is expected.
 */
package com.ralbedex.app;

public final class AppBridgeRunnable implements Runnable {

    public final int action;
    public final MainActivity.AppBridge bridge;

    public AppBridgeRunnable(MainActivity.AppBridge bridge, int action) {
        this.action = action;
        this.bridge = bridge;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                bridge.printPageTask();
                return;
            case 1:
                bridge.stopTrackingTask();
                return;
            case 2:
                bridge.saveFailedTask();
                return;
            // Codes other than 0, 1 and 2 all request permissions.
            default:
                bridge.requestPermissionsTask();
                return;
        }
    }
}
