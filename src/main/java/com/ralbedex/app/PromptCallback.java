/*
 * Runs the dialog buttons wired by MainChromeClient, chosen by action. 0 requests fine and coarse
 * location, 1 denies the pending geolocation prompt, 2 requests the camera permission, and any
 * other value opens the file chooser without camera capture.
 */
package com.ralbedex.app;

import android.Manifest;
import android.webkit.GeolocationPermissions;

public final class PromptCallback implements Runnable {
  public final int action;
  public final MainChromeClient client;

  public PromptCallback(MainChromeClient mainChromeClient, int action) {
    this.action = action;
    this.client = mainChromeClient;
  }

  @Override
  public final void run() {
    MainActivity activity = client.activity;
    switch (action) {
      case 0:
        activity.markPermissionAsked(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.geolocationLauncher.launch(
            new String[] {
              Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
            });
        return;
      case 1:
        // The callback may already be null after a hide event. The stored origin and callback are
        // cleared either way.
        GeolocationPermissions.Callback callback = activity.geolocationCallback;
        if (callback != null) {
          callback.invoke(activity.geolocationOrigin, false, false);
        }
        activity.geolocationCallback = null;
        activity.geolocationOrigin = null;
        return;
      case 2:
        activity.markPermissionAsked(Manifest.permission.CAMERA);
        activity.cameraPermissionLauncher.launch(Manifest.permission.CAMERA);
        return;
      default:
        activity.openFileChooser(false);
        return;
    }
  }
}
