/*
 * Acts as the ActivityResultCallback for MainActivity's launchers, with the kind given at
 * construction choosing which result is handled. The results covered are the WebView camera
 * permission, the file chooser, the location, background-location and notification permissions,
 * and the return from settings. The permission results form a chain: foreground location leads to
 * background access, background to notifications, and notifications to the battery-optimisation
 * exemption. The same object also applies window insets, sizing the bar scrims and shifting the
 * WebView, progress bar and loading overlay.
 */
package com.ralbedex.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.widget.FrameLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import shortcuts.AppUtils;

/**
 * Activity-result callbacks of {@link MainActivity}, chosen by {@code kind},
 * plus its window-insets listener.
 */
public final class MainActivityCallback implements ActivityResultCallback, OnApplyWindowInsetsListener {
    /**
     * Kind 2 has no case of its own. Like any unlisted value, it goes to the default branch, which
     * reads the result as a Boolean and passes it to openFileChooser.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 0;
    private static final int FILE_CHOOSER = 1;
    private static final int ON_LOCATION_RESULT = 3;
    private static final int ON_FOREGROUND_RESULT = 4;
    private static final int ON_BACKGROUND_RESULT = 5;
    private static final int ON_NOTIFICATION_RESULT = 6;
    private static final int ON_SETTINGS_RETURN = 7;

    public final int kind;
    public final MainActivity activity;

    public MainActivityCallback(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onActivityResult(Object result) {
        MainActivity a = activity;
        switch (kind) {
            case REQUEST_CAMERA_PERMISSION: {
                boolean granted = ((Boolean) result).booleanValue();
                PermissionRequest req = a.permissionRequest;
                // The pending request is cleared before it is answered, so a repeated result finds
                // nothing to grant.
                a.permissionRequest = null;
                if (req != null) {
                    // Only video capture is granted, whatever resources the page asked for.
                    if (granted) req.grant(new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE});
                    else req.deny();
                }
                break;
            }
            case FILE_CHOOSER: {
                ActivityResult result2 = (ActivityResult) result;
                Uri[] uris = null;
                // Any other result code, including cancel, leaves uris null, which the WebView
                // callback receives as no selection.
                if (result2.getResultCode() == Activity.RESULT_OK) {
                    Intent data = result2.getData();
                    if (data != null && data.getClipData() != null && data.getClipData().getItemCount() > 0) {
                        // Multiple selections are capped at ten. For example, twelve picked items
                        // yield an array holding the first ten.
                        int count = Math.min(data.getClipData().getItemCount(), 10);
                        uris = new Uri[count];
                        for (int i = 0; i < count; i++) {
                            uris[i] = data.getClipData().getItemAt(i).getUri();
                        }
                    } else if (data != null && data.getData() != null) {
                        uris = new Uri[] {data.getData()};
                    } else if (a.cameraUri != null
                            && a.cameraFile != null
                            && a.cameraFile.length() > 0) {
                        // This case is reached only when the intent carries no data. The camera
                        // URI is used only if its file exists with content.
                        uris = new Uri[] {a.cameraUri};
                    }
                    // a lone camera URI counts only if the camera file has content
                    if (uris != null && uris.length == 1 && a.cameraUri != null
                            && uris[0].equals(a.cameraUri)
                            && (a.cameraFile == null || a.cameraFile.length() == 0)) {
                        // This also drops a camera URI that came back through getData while the
                        // capture file is still empty.
                        uris = null;
                    }
                }
                if (a.filePathCallback != null) {
                    a.filePathCallback.onReceiveValue(uris);
                }
                // The callback and the chooser params are cleared after one delivery, so the next
                // chooser starts fresh.
                a.filePathCallback = null;
                a.fileChooserParams = null;
                break;
            }
            case ON_LOCATION_RESULT: {
                // The geolocation prompt is answered from the current fine-location permission
                // state, not from the result object.
                boolean fine = AppUtils.isLocationGranted(a);
                // Allow follows fine location; only a grant is retained, so after a denial the
                // page is asked again.
                if (a.geolocationCallback != null) a.geolocationCallback.invoke(a.geolocationOrigin, fine, fine);
                a.geolocationCallback = null;
                a.geolocationOrigin = null;
                // A denial also shows MainActivity's blocked-permission notice for fine location.
                if (!fine) a.showPermissionBlocked(Manifest.permission.ACCESS_FINE_LOCATION);
                Analytics.scheduleRefresh();
                break;
            }
            case ON_FOREGROUND_RESULT: {
                if (AppUtils.isLocationGranted(a)) {
                    Analytics.queueEvent(a, "PermissionGranted", "foreground", null, null);
                    // A granted foreground location moves straight on to asking for background
                    // access. Otherwise onLocationDenied handles it instead.
                    a.requestBackgroundAccess();
                } else {
                    a.onLocationDenied();
                }
                break;
            }
            case ON_BACKGROUND_RESULT: {
                if (AppUtils.hasBackgroundLocationPermission(a)) {
                    Analytics.queueEvent(a, "PermissionGranted", "background", null, null);
                }
                Analytics.scheduleRefresh();
                // The notification request follows whether or not background access was granted.
                a.requestNotificationPermission();
                break;
            }
            case ON_NOTIFICATION_RESULT: {
                Boolean granted = (Boolean) result;
                if (granted) {
                    TrackingService s = TrackingService.instance;
                    // When notifications are granted, a running tracking service reposts its
                    // status. The battery exemption request follows either way.
                    if (s != null) s.postStatusUpdate();
                }
                a.requestBatteryOptimizationExemption();
                break;
            }
            case ON_SETTINGS_RETURN: {
                Runnable action = a.onReturnAction;
                // The action is taken and cleared before it runs, so it runs at most once per
                // return.
                a.onReturnAction = null;
                Analytics.scheduleRefresh();
                if (action != null) action.run();
                break;
            }

            default: {
                Boolean granted = (Boolean) result;
                a.openFileChooser(granted);
                break;
            }
        }
    }

    /** Sizes the bar scrims and insets the content by the system bars and keyboard. */
    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsets) {
        MainActivity a = activity;
        // Display cutouts are merged into the bar insets so that content also clears a notch.
        Insets systemBars = windowInsets.getInsets(
            WindowInsetsCompat.Type.systemBars()
            | WindowInsetsCompat.Type.displayCutout());
        Insets ime = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
        int top = systemBars.top;
        ViewGroup.LayoutParams statusParams = a.statusScrimView.getLayoutParams();
        // Layout params are reassigned only when the height changes, which avoids a relayout on
        // every inset pass.
        if (statusParams.height != top) {
            statusParams.height = top;
            a.statusScrimView.setLayoutParams(statusParams);
        }
        int bottom = systemBars.bottom;
        ViewGroup.LayoutParams navParams = a.navScrimView.getLayoutParams();
        if (navParams.height != bottom) {
            navParams.height = bottom;
            a.navScrimView.setLayoutParams(navParams);
        }
        if (a.webView != null) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) a.webView.getLayoutParams();
            // The bottom margin is the larger of the navigation bar and the keyboard. With a 48 px
            // bar and an 800 px keyboard, the WebView ends 800 px above the bottom.
            lp.setMargins(systemBars.left, top, systemBars.right, Math.max(bottom, ime.bottom));
            a.webView.setLayoutParams(lp);
        }
        FrameLayout.LayoutParams plp = (FrameLayout.LayoutParams) a.progressBar.getLayoutParams();
        plp.topMargin = top;
        a.progressBar.setLayoutParams(plp);
        a.loadingOverlay.setPadding(0, top, 0, bottom);
        // Returning CONSUMED stops these insets from reaching child views, which are placed by the
        // margins set above.
        return WindowInsetsCompat.CONSUMED;
    }
}
