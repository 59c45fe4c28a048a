package com.ralbedex.app;

/**
 * Runs a bridge task chosen by code; any code other than 0, 1 or 2 requests permissions.
 */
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
                MainActivity.AppBridge.printPageTask(bridge);
                return;
            case 1:
                MainActivity.AppBridge.stopTrackingTask(bridge);
                return;
            case 2:
                MainActivity.AppBridge.saveFailedTask(bridge);
                return;
            default:
                MainActivity.AppBridge.requestPermissionsTask(bridge);
                return;
        }
    }
}
