package com.ralbedex.app;

import android.Manifest;
import android.webkit.GeolocationPermissions;

/**
 * Dialog actions for MainChromeClient prompts. 0 and 1 are location allow and decline. 2 and 3 are
 * camera allow and decline before a file chooser.
 */
public final class PromptCallback implements Runnable {
  public final int action;
  public final MainChromeClient client;

  public PromptCallback(MainChromeClient mainChromeClient, int action) {
    this.action = action;
    this.client = mainChromeClient;
  }

  @Override
  public final void run() {
    int action = this.action;
    MainChromeClient mainChromeClient = this.client;
    switch (action) {
      case 0:
        MainActivity activity = mainChromeClient.activity;
        activity.markPermissionAsked(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.geolocationLauncher.launch(
            new String[] {
              Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
            });
        return;
      case 1:
        MainActivity activity2 = mainChromeClient.activity;
        GeolocationPermissions.Callback callback = activity2.geolocationCallback;
        if (callback != null) {
          // Declining answers WebView with no grant and no retention. The pending callback is then
          // dropped so a second answer cannot reach it.
          callback.invoke(activity2.geolocationOrigin, false, false);
        }
        activity2.geolocationCallback = null;
        activity2.geolocationOrigin = null;
        return;
      case 2:
        MainActivity activity3 = mainChromeClient.activity;
        activity3.markPermissionAsked(Manifest.permission.CAMERA);
        activity3.cameraPermissionLauncher.launch(Manifest.permission.CAMERA);
        return;
      default:
        MainActivity activity4 = mainChromeClient.activity;
        // Passes false, the same value used when camera permission is not granted.
        activity4.openFileChooser(false);
        return;
    }
  }
}
