/*
 * Turns off the contrast scrims the system draws behind the status and navigation bars; both calls
 * exist only from API 29, so callers must check the level first.
 */
package support;

import android.view.Window;

/** API 29 window settings: the layout draws its own bar scrims, so the system adds none. */
public final class WindowHelper {
    private WindowHelper() {
    }

    public static void adjustStatusBar(Window window) {
        window.setStatusBarContrastEnforced(false);
    }

    public static void adjustNavigationBar(Window window) {
        window.setNavigationBarContrastEnforced(false);
    }
}
