/*
 * A Runnable whose kind picks one of two jobs. 0 starts a tracking task on MainActivity.AppBridge
 * with a string payload. Any other value answers a WebView PermissionRequest from
 * MainChromeClient, which posts the task to the UI thread.
 */
package com.ralbedex.app;

import android.Manifest;
import android.content.pm.PackageManager;
import android.webkit.PermissionRequest;

import java.util.Arrays;

import shortcuts.AppUtils;

public final class WebPermissionTask implements Runnable {
  public final int kind;
  public final Object owner;
  public final Object payload;

  public WebPermissionTask(Object owner, Object payload, int kind) {
    this.kind = kind;
    this.owner = owner;
    this.payload = payload;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0:
        ((MainActivity.AppBridge) owner).startTrackingTask((String) payload);
        return;
      default:
        // Camera access from the web page is only granted to the app's own origin.
        MainChromeClient mainChromeClient = (MainChromeClient) owner;
        PermissionRequest request = (PermissionRequest) payload;
        MainActivity activity = mainChromeClient.activity;
        // Only a request that includes video capture and comes from an app origin goes further.
        // When the camera permission is held, only video is granted, so a request for video and
        // audio gets no audio.
        if (Arrays.asList(request.getResources())
                .contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
            && MainActivity.isAppUrl(request.getOrigin().toString())) {
          if (AppUtils.checkPermission(activity, Manifest.permission.CAMERA)
              == PackageManager.PERMISSION_GRANTED) {
            request.grant(new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE});
          } else if (activity.isPermissionPermanentlyDenied(Manifest.permission.CAMERA)) {
            request.deny();
            activity.showPermissionBlocked(Manifest.permission.CAMERA);
          } else {
            // The request waits on the activity until the system dialog answers. MainChromeClient
            // clears it if the page cancels first.
            activity.permissionRequest = request;
            activity.markPermissionAsked(Manifest.permission.CAMERA);
            activity.mediaPermissionLauncher.launch(Manifest.permission.CAMERA);
          }
        } else {
          request.deny();
        }
        return;
    }
  }
}
