/*
 * Connects browser-chrome callbacks to MainActivity: new windows, geolocation and camera prompts,
 * load progress and file choosers. Pending callbacks and requests are parked on activity fields.
 * Dialog buttons become PromptCallback action codes: 0 and 1 for location, 2 and 3 for the camera.
 */
package com.ralbedex.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import shortcuts.AppUtils;

public final class MainChromeClient extends WebChromeClient {
  public final MainActivity activity;

  public MainChromeClient(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public final boolean onCreateWindow(
      WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
    // The popup is handed to the engine but never added to a layout, and its client only captures
    // the URL it opens. The client and the fallback share cancelled, and the fallback also runs
    // after 20000 ms.
    final WebView popup = new WebView(activity);
    java.util.concurrent.atomic.AtomicBoolean cancelled =
        new java.util.concurrent.atomic.AtomicBoolean(false);
    final DispatchTask fallback = new DispatchTask(this, cancelled, popup, 3);
    popup.setWebViewClient(new PopupWebViewClient(this, cancelled, fallback));
    ((WebView.WebViewTransport) resultMsg.obj).setWebView(popup);
    // Sending the message makes the engine start loading the new window's content into popup.
    resultMsg.sendToTarget();
    activity.handler.postDelayed(fallback, 20000);
    return true;
  }

  @Override
  public final void onGeolocationPermissionsHidePrompt() {
    activity.geolocationCallback = null;
    activity.geolocationOrigin = null;
  }

  @Override
  public final void onGeolocationPermissionsShowPrompt(
      String origin, GeolocationPermissions.Callback callback) {
    // A non-app origin is denied without retaining the answer. A granted app origin is allowed,
    // and that answer is retained for this WebView.
    boolean trustedApp = MainActivity.isAppUrl(origin);
    if (!trustedApp) {
      callback.invoke(origin, false, false);
    } else if (AppUtils.isLocationGranted(activity)) {
      callback.invoke(origin, true, true);
    } else if (activity.isPermissionPermanentlyDenied(Manifest.permission.ACCESS_FINE_LOCATION)) {
      callback.invoke(origin, false, false);
      activity.showPermissionBlocked(Manifest.permission.ACCESS_FINE_LOCATION);
    } else {
      // The origin and callback wait on the activity until the dialog or a hide event clears them.
      activity.geolocationOrigin = origin;
      activity.geolocationCallback = callback;
      activity.showConfirmDialog(
          R.string.location_title,
          R.string.location_message,
          R.string.allow,
          new PromptCallback(this, 0),
          new PromptCallback(this, 1));
    }
  }

  @Override
  public final void onPermissionRequest(PermissionRequest request) {
    // Kind 1 selects the permission branch of WebPermissionTask.
    this.activity.runOnUiThread(new WebPermissionTask(this, request, 1));
  }

  @Override
  public final void onPermissionRequestCanceled(PermissionRequest request) {
    // Only the matching pending request is cleared, so a newer one is kept.
    if (activity.permissionRequest == request) activity.permissionRequest = null;
  }

  @Override
  public final void onProgressChanged(WebView view, int progress) {
    // Example: progress 40 after the splash, with no error screen, shows the bar at 40. Under 100
    // during the splash or the error screen, the bar is left unchanged.
    if (progress < 100 && activity.splashDone && !activity.showingError) {
      activity.progressBar.setVisibility(View.VISIBLE);
      activity.progressBar.setProgressCompat(progress, true);
    } else if (progress >= 100) {
      activity.progressBar.setVisibility(View.GONE);
    }
  }

  @Override
  public final boolean onShowFileChooser(
      WebView view, ValueCallback filePathCallback, FileChooserParams fileChooserParams) {
    ValueCallback<Uri[]> previous = activity.filePathCallback;
    if (previous != null) {
      // The earlier callback is answered with null, so each chooser request completes once before
      // it is replaced.
      previous.onReceiveValue(null);
    }
    activity.filePathCallback = filePathCallback;
    activity.fileChooserParams = fileChooserParams;

    // Ask for the camera first when the page wants images and a camera app is available.
    if (MainActivity.acceptsImages(fileChooserParams.getAcceptTypes())
        && AppUtils.checkPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
        && !activity.isPermissionPermanentlyDenied(Manifest.permission.CAMERA)
        && new Intent(MediaStore.ACTION_IMAGE_CAPTURE).resolveActivity(activity.getPackageManager())
            != null) {
      // Allow (action 2) starts the camera permission request, and declining (action 3) opens the
      // chooser without the camera.
      activity.showConfirmDialog(
          R.string.camera_title,
          R.string.camera_message,
          R.string.allow,
          new PromptCallback(this, 2),
          new PromptCallback(this, 3));
    } else {
      activity.openFileChooser(
          AppUtils.checkPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
    }
    // true tells WebView that the app will answer filePathCallback.
    return true;
  }
}
