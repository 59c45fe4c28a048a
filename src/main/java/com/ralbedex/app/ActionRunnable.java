/*
 * Dispatches the main activity's permission and setup steps as Runnables, so one step can be
 * handed to launchIntent as the follow-up of another. Steps chain by creating new ActionRunnables:
 * app details settings lead to 9 or 17, battery settings to 16 and location settings to 15. Action
 * 17 then moves on to the notification request. The asked markers and the batteryOptAsked flag are
 * written before a prompt is launched.
 */
package com.ralbedex.app;

import android.Manifest;
import android.animation.Animator;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import shortcuts.AppUtils;

// Runs one of the activity's deferred UI actions, selected by the action code.
public final class ActionRunnable implements Runnable {
    /**
     * Action code; 0 to 17 each pick a case in run, and any other value reveals the activity with
     * false.
     */
    public final int action;
    /**
     * Activity whose launchers, preferences, views and helper methods the cases drive.
     */
    public final MainActivity activity;

    public ActionRunnable(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                MainActivity.AppBridge.retryTask(activity);
                return;
            case 1:
                MainActivity.AppBridge.openLocationSettingsTask(activity);
                return;
            case 2:
                // Action 9 is given to launchIntent as the follow-up and is also run directly when
                // launchIntent returns false, so the location grant is re-checked on that path
                // too.
                ActionRunnable fallback = new ActionRunnable(activity, 9);
                if (!activity.launchIntent(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", activity.getPackageName(), null)), fallback)) {
                    fallback.run();
                }
                return;
            case 3:
                activity.onLocationDenied();
                return;
            case 4:
                // The permission is marked as asked before the system dialog is launched; fine and
                // coarse location are requested together in one launch.
                activity.markPermissionAsked(Manifest.permission.ACCESS_FINE_LOCATION);
                activity.locationLauncher.launch(new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                });
                return;
            case 5:
                activity.revealWhenReady(true);
                return;
            case 6:
                // Hides the loading overlay and stops its pulse animation; pulseAnimator may be
                // null, hence the check.
                activity.loadingOverlay.setVisibility(View.GONE);
                Animator animator = activity.pulseAnimator;
                if (animator != null) {
                    animator.cancel();
                }
                return;
            case 7:
                // The flag is saved before any screen opens, so it stays set whether or not either
                // launch succeeds.
                activity.trackingPrefs.prefs.edit().putBoolean("batteryOptAsked", true).apply();
                // Tries the per-app exemption request first, then the general battery optimization
                // list; both hand over action 16, and if neither launches, the location check runs
                // at once.
                if (!activity.launchIntent(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:" + activity.getPackageName())), new ActionRunnable(activity, 16))) {
                    if (!activity.launchIntent(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
                            new ActionRunnable(activity, 16))) {
                        activity.checkLocationEnabled();
                    }
                }
                return;
            case 8:
                // Records the battery prompt as handled without opening any settings, then
                // continues with the location check.
                activity.trackingPrefs.prefs.edit().putBoolean("batteryOptAsked", true).apply();
                activity.checkLocationEnabled();
                return;
            case 9:
                // A granted location permission moves on to background access; otherwise the
                // denial path runs.
                if (AppUtils.isLocationGranted(activity)) {
                    activity.requestBackgroundAccess();
                } else {
                    activity.onLocationDenied();
                }
                return;
            case 10:
                // When isPermissionPermanentlyDenied reports true, the app details screen opens
                // with action 17 as follow-up, run directly if the launch fails; otherwise the
                // dialog is launched after marking the permission asked.
                if (activity.isPermissionPermanentlyDenied(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                    ActionRunnable afterSettings = new ActionRunnable(activity, 17);
                    if (!activity.launchIntent(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", activity.getPackageName(), null)), afterSettings)) {
                        afterSettings.run();
                    }
                } else {
                    activity.markPermissionAsked(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                    activity.backgroundLocationLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                }
                return;
            case 11:
                activity.requestNotificationPermission();
                return;
            case 12:
                activity.markPermissionAsked(Manifest.permission.POST_NOTIFICATIONS);
                activity.notificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                return;
            case 13:
                activity.requestBatteryOptimizationExemption();
                return;
            case 14:
                // Opens the system location settings with action 15 as follow-up; if the launch
                // fails, the prompt is reset straight away.
                if (!activity.launchIntent(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                        new ActionRunnable(activity, 15))) {
                    activity.resetLocationPrompt();
                }
                return;
            case 15:
                activity.resetLocationPrompt();
                return;
            case 16:
                activity.checkLocationEnabled();
                return;
            case 17:
                // The analytics event is queued only when background location is now held, but the
                // notification request follows in both cases.
                if (AppUtils.hasBackgroundLocationPermission(activity)) {
                    Analytics.queueEvent(activity, "PermissionGranted", "background", null, null);
                }
                activity.requestNotificationPermission();
                return;
            // Any code outside 0 to 17, negatives included, reveals with false, unlike action 5,
            // which passes true.
            default:
                activity.revealWhenReady(false);
                return;
        }
    }
}
