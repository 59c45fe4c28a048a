/*
 * Drives the activity's WebChromeClient and its permission flow under Robolectric, and records
 * every answer the page would get in one shared list. The helpers play both sides. On the page's
 * side they build chooser params, page permission requests and geolocation callbacks, all of which
 * append strings to answers. On Android's side they press dialog buttons by title, answer the last
 * runtime permission request, and return a result to the last activity started for result. Each
 * Android-side step idles the main looper, so work the activity posts has run before the next
 * check. Assertions read answers in the order the callbacks fired.
 */
package com.ralbedex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The file chooser and camera, the page's geolocation and camera requests, and the tracking permission chain. */
public class PermissionsTest extends AppTest {
    Application app;
    MainActivity activity;
    /**
     * Shared by every callback helper below. File callbacks add "null" or the list of uris, page
     * requests add "grant [..]" or "deny", and geolocation callbacks add origin, allow and retain
     * joined by spaces.
     */
    final List<Object> answers = new ArrayList<>();

    @Before
    public void setUp() {
        app = (Application) app();
        activity = launch(null);
    }

    // ----- page's side and Android's side ---------------------------------------------------

    WebChromeClient.FileChooserParams params(boolean capture, int mode, String... accept) {
        // Only mode, accept types and the capture flag carry test data, and createIntent returns
        // null. The tests therefore pass only if the activity builds its own intents from those
        // three values.
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return mode; }
            public String[] getAcceptTypes() { return accept; }
            public boolean isCaptureEnabled() { return capture; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    ValueCallback<Uri[]> fileCallback() {
        // A null result is recorded as the string "null" so a cancelled chooser shows up in the
        // list, and the array becomes a list so assertEquals compares contents.
        return value -> answers.add(value == null ? "null" : Arrays.asList(value));
    }

    PermissionRequest pageRequest(String origin, String... resources) {
        return new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(origin); }
            public String[] getResources() { return resources; }
            // Records the granted resources through Arrays.toString, for example "grant
            // [android.webkit.resource.VIDEO_CAPTURE]".
            public void grant(String[] granted) { answers.add("grant " + Arrays.toString(granted)); }
            public void deny() { answers.add("deny"); }
        };
    }

    GeolocationPermissions.Callback geoCallback() {
        return (origin, allow, retain) -> answers.add(origin + " " + allow + " " + retain);
    }

    WebChromeClient chrome() {
        return shadowOf(activity.webView).getWebChromeClient();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    AlertDialog dialog(int titleRes) {
        // Takes the newest dialog, requires it to be showing, and matches its title text to the
        // resource, so a press always lands on the expected step of a chain.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(titleRes),
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        return dialog;
    }

    void press(int titleRes, int button) {
        dialog(titleRes).getButton(button).performClick();
        idle();
    }

    void answerPermissions(boolean grant) {
        // Answers whatever the activity asked for last, with the same result for every permission.
        // On a grant the shadow application also holds the permissions, so later permission checks
        // agree with the result.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) shadowOf(app).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle();
    }

    Intent returnFromNextActivity(int resultCode, Intent data) {
        // Takes the next activity started for result and feeds the given result back to the
        // activity as if that activity had finished. Returns the started intent so tests can
        // inspect what was launched.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        idle();
        return started.intent;
    }

    void cameraAppPresent() {
        // Registers an activity for ACTION_IMAGE_CAPTURE so the package manager reports a camera
        // app to the chooser logic.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.camera";
        camera.activityInfo.name = "Capture";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    // ----- file chooser and camera ----------------------------------------------------------

    @Test
    public void fileChooserAsksForCameraThenOffersCaptureAndPickedFiles() {
        cameraAppPresent();
        chrome().onShowFileChooser(activity.webView, fileCallback(),
                params(false, WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, "image/*", ".pdf"));
        chrome().onShowFileChooser(activity.webView, fileCallback(),
                params(false, WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, "image/*", ".pdf"));
        // The second chooser request answers the still-pending first callback with null, so only
        // one callback stays open.
        assertEquals(List.of("null"), answers);
        // Images are accepted and a camera app exists, but CAMERA is not granted, so the camera
        // dialog comes first. Confirming requests the permission, and granting it launches the
        // chooser.
        press(R.string.camera_title, DialogInterface.BUTTON_POSITIVE);
        answerPermissions(true);

        Uri first = Uri.parse("content://docs/1");
        Uri second = Uri.parse("content://docs/2");
        Intent picked = new Intent();
        // Several picks arrive as ClipData items, and the callback receives them in item order.
        picked.setClipData(new ClipData("files", new String[]{"image/*"}, new ClipData.Item(first)));
        picked.getClipData().addItem(new ClipData.Item(second));
        Intent chooser = returnFromNextActivity(Activity.RESULT_OK, picked);
        assertEquals(List.of("null", List.of(first, second)), answers);

        Intent content = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
        assertEquals("*/*", content.getType());
        assertArrayEquals(new String[]{"image/*", "application/pdf"}, content.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(content.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // The capture intent sits beside the picker as an initial intent and writes to a content
        // uri under the app's files authority.
        Intent capture = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent.class)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        assertEquals("com.ralbedex.app.files", capture.getParcelableExtra("output", Uri.class).getAuthority());
    }

    @Test
    public void captureInputOpensCameraAndReturnsItsFileOrNullOnCancel() throws Exception {
        cameraAppPresent();
        // CAMERA is already held and capture is requested for an image type in single mode, so the
        // camera starts directly, with neither dialog nor chooser.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        chrome().onShowFileChooser(activity.webView, fileCallback(),
                params(true, WebChromeClient.FileChooserParams.MODE_OPEN, "image/jpeg"));
        Uri photo = activity.cameraUri;
        // A byte goes into the capture file before the camera returns. An OK result without a data
        // intent is then answered with the camera's uri.
        try (FileOutputStream out = new FileOutputStream(activity.cameraFile)) {
            out.write(1);
        }
        Intent camera = returnFromNextActivity(Activity.RESULT_OK, null);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertEquals(List.of(List.of(photo)), answers);

        chrome().onShowFileChooser(activity.webView, fileCallback(),
                params(false, WebChromeClient.FileChooserParams.MODE_OPEN, ".csv", ".geojson", ".zzz"));
        Intent chooser = returnFromNextActivity(Activity.RESULT_CANCELED, null);
        Intent content = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        // .csv and .geojson each expand into several MIME types, in accept-list order. Single mode
        // leaves EXTRA_ALLOW_MULTIPLE false.
        assertEquals(Arrays.asList("text/csv", "text/comma-separated-values", "application/vnd.ms-excel",
                "text/plain", "application/geo+json", "application/json", "application/octet-stream"),
                Arrays.asList(content.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)));
        assertFalse(content.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
        // Cancelling the chooser answers the page with null.
        assertEquals(List.of(List.of(photo), "null"), answers);
    }

    @Test
    public void chooserMapsExtensionsAndFallsBackToAnyType() {
        chrome().onShowFileChooser(activity.webView, fileCallback(),
                params(false, WebChromeClient.FileChooserParams.MODE_OPEN, ".PDF"));
        Intent content = returnFromNextActivity(Activity.RESULT_CANCELED, null)
                .getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        // A single extension is matched regardless of case and becomes the intent's type: .PDF
        // gives application/pdf.
        assertEquals("application/pdf", content.getType());
        chrome().onShowFileChooser(activity.webView, fileCallback(),
                params(false, WebChromeClient.FileChooserParams.MODE_OPEN));
        content = returnFromNextActivity(Activity.RESULT_CANCELED, null)
                .getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        // No accept types at all falls back to any type.
        assertEquals("*/*", content.getType());
    }

    // ----- page geolocation and camera ------------------------------------------------------

    @Test
    public void pageGeolocationIsAskedForAppOriginsOnly() {
        // A non-app origin is answered at once with allow and retain false and no dialog. The app
        // origin gets the location dialog instead.
        chrome().onGeolocationPermissionsShowPrompt("https://evil.example", geoCallback());
        chrome().onGeolocationPermissionsShowPrompt("https://app.example", geoCallback());
        press(R.string.location_title, DialogInterface.BUTTON_POSITIVE);
        answerPermissions(true);
        // The answer after the dialog and grant allows but does not retain. This third prompt
        // finds the permission already held and is answered at once with retain true.
        chrome().onGeolocationPermissionsShowPrompt("https://app.example", geoCallback());
        assertEquals(List.of("https://evil.example false false", "https://app.example true false",
                "https://app.example true true"), answers);
    }

    @Test
    public void permanentlyDeniedGeolocationIsRefusedWithSettingsSnackbar() {
        // The permission is marked as asked while the shadow reports no rationale, so it counts as
        // permanently denied and the prompt is refused without a dialog.
        activity.markPermissionAsked(Manifest.permission.ACCESS_FINE_LOCATION);
        chrome().onGeolocationPermissionsShowPrompt("https://app.example", geoCallback());
        assertEquals(List.of("https://app.example false false"), answers);
        // The snackbar pointing to settings is found only after the main looper has run.
        idle();
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertNotNull(text);
        assertEquals(activity.getString(R.string.permission_blocked), text.getText().toString());
    }

    @Test
    public void locationResultRetainsAGrantButNeverADenial() {
        // Origin and callback are set before each call so each call has a pending prompt. Without
        // location the prompt is answered false false; after the grant the same call answers true
        // true, so only a grant is retained.
        MainActivityCallback onLocationResult = new MainActivityCallback(activity, 3);
        activity.geolocationOrigin = "https://app.example";
        activity.geolocationCallback = geoCallback();
        onLocationResult.onActivityResult(null);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.geolocationOrigin = "https://app.example";
        activity.geolocationCallback = geoCallback();
        onLocationResult.onActivityResult(null);
        assertEquals(List.of("https://app.example false false", "https://app.example true true"), answers);
    }

    @Test
    public void pageCameraRequestIsGrantedAskedOrDenied() {
        // Video with audio from the app origin leads, after idling, to an Android permission
        // request. Granting it grants both resources to the page.
        chrome().onPermissionRequest(pageRequest("https://app.example/",
                PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE));
        idle();
        answerPermissions(true);
        // With the permissions held, a video request from the app origin is granted at once. The
        // same request from another origin is denied, and an audio-only request is denied too.
        chrome().onPermissionRequest(pageRequest("https://app.example/", PermissionRequest.RESOURCE_VIDEO_CAPTURE));
        chrome().onPermissionRequest(pageRequest("https://evil.example/", PermissionRequest.RESOURCE_VIDEO_CAPTURE));
        chrome().onPermissionRequest(pageRequest("https://app.example/", PermissionRequest.RESOURCE_AUDIO_CAPTURE));
        idle();
        assertEquals(List.of("grant [android.webkit.resource.VIDEO_CAPTURE, android.webkit.resource.AUDIO_CAPTURE]",
                "grant [android.webkit.resource.VIDEO_CAPTURE]", "deny", "deny"), answers);
    }

    // ----- tracking permission chain --------------------------------------------------------

    @Test
    public void requestPermissionsRunsTheWholeChain() {
        // Location services off adds the GPS step at the end of the chain.
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(false);
        bridge(activity).requestPermissions();
        idle();
        press(R.string.tracking_location_title, DialogInterface.BUTTON_POSITIVE);
        answerPermissions(true);
        // The background step's dialog shows the background_message_settings text.
        assertEquals(activity.getString(R.string.background_message_settings),
                ((TextView) dialog(R.string.background_title).findViewById(android.R.id.message)).getText().toString());
        press(R.string.background_title, DialogInterface.BUTTON_POSITIVE);
        answerPermissions(true);
        press(R.string.notifications_title, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        answerPermissions(true);
        press(R.string.battery_title, DialogInterface.BUTTON_POSITIVE);
        // The battery step opens the system battery-optimization request. The prompt stays active
        // after it returns because the GPS step still follows.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                returnFromNextActivity(Activity.RESULT_OK, null).getAction());
        assertTrue(activity.locationPrompting);
        press(R.string.gps_off_title, DialogInterface.BUTTON_POSITIVE);
        // Returning from location settings ends the chain and clears locationPrompting.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, returnFromNextActivity(Activity.RESULT_OK, null).getAction());
        assertFalse(activity.locationPrompting);
    }

    @Test
    public void chainDismissalsEndThePromptAndBatteryIsAskedOnce() {
        // runs[0] counts the confirm action and runs[1] the other one. A negative click, then a
        // cancel, then a positive click leave {0, 1}, so only a dialog's first answer is acted on.
        int[] runs = new int[2];
        activity.showConfirmDialog(R.string.battery_title, R.string.battery_message, R.string.allow,
                () -> runs[0]++, () -> runs[1]++);
        AlertDialog confirm = dialog(R.string.battery_title);
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        confirm.cancel();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertArrayEquals(new int[]{0, 1}, runs);

        bridge(activity).requestPermissions();
        idle();
        // Declining the first step ends the whole chain at once.
        press(R.string.tracking_location_title, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.locationPrompting);

        // Every permission is held, the battery step is marked asked, and location is on, so the
        // chain has nothing left to ask. reset clears the latest dialog so the null check covers
        // only this run.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        trackingPrefs().edit().putBoolean("batteryOptAsked", true).apply();
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        ShadowDialog.reset();
        bridge(activity).requestPermissions();
        idle();
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(activity.locationPrompting);
    }

    @Test
    public void deniedLocationOffersSettingsAndPermanentDenialOpensAppDetails() {
        bridge(activity).requestPermissions();
        idle();
        press(R.string.tracking_location_title, DialogInterface.BUTTON_POSITIVE);
        // A denial without rationale after an ask marks the permission permanently denied and ends
        // the chain.
        answerPermissions(false);
        assertFalse(activity.locationPrompting);
        assertTrue(activity.isPermissionPermanentlyDenied(Manifest.permission.ACCESS_FINE_LOCATION));

        bridge(activity).requestPermissions();
        idle();
        // On the next run the first step's confirm button reads open_settings. It opens the app
        // details page for the package instead of asking again.
        assertEquals(activity.getString(R.string.open_settings),
                dialog(R.string.tracking_location_title).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        press(R.string.tracking_location_title, DialogInterface.BUTTON_POSITIVE);
        Intent details = returnFromNextActivity(Activity.RESULT_OK, null);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.ralbedex.app", details.getDataString());
        assertFalse(activity.locationPrompting);

        // openLocationSettings uses a plain start rather than a start for result, so it appears
        // among the activities started from the application.
        bridge(activity).openLocationSettings();
        idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    // ----- rules ----------------------------------------------------------------------------

    @Test
    public void acceptsImagesReadsMimeTypesAndExtensions() {
        // One entry may hold several comma-separated types. MIME types and extensions match
        // regardless of case, null entries are skipped, and a null array gives false.
        assertTrue(MainActivity.acceptsImages(new String[]{"application/pdf, IMAGE/png"}));
        assertTrue(MainActivity.acceptsImages(new String[]{null, ".JPEG"}));
        assertFalse(MainActivity.acceptsImages(new String[]{".pdf", "video/*", ".jpgx"}));
        assertFalse(MainActivity.acceptsImages(null));
    }

    @Test
    public void permanentDenialNeedsAnAskAndNoRationale() {
        String camera = Manifest.permission.CAMERA;
        // Permanent denial needs all three conditions: an earlier ask, no rationale from the
        // system, and the permission not held. A permission never asked is never permanently
        // denied.
        assertFalse(activity.isPermissionPermanentlyDenied(camera));
        activity.markPermissionAsked(camera);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(camera, true);
        assertFalse(activity.isPermissionPermanentlyDenied(camera));
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(camera, false);
        assertTrue(activity.isPermissionPermanentlyDenied(camera));
        shadowOf(app).grantPermissions(camera);
        assertFalse(activity.isPermissionPermanentlyDenied(camera));
    }
}
