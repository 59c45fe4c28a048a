/*
 * Hosts the web app in a WebView and connects it to native Android features: permissions, file
 * picking and camera capture, sharing, printing, system bar colors and location tracking. onCreate
 * configures the WebView, registers the AppBridge JavaScript interface, the web and chrome
 * clients, back handling, a network callback and launcher shortcuts. It then either restores saved
 * state or loads the first URL behind an animated loading overlay, which revealWhenReady
 * dismisses. Bridge calls arrive off the main thread, most are gated on pageReady, and their work
 * moves to the main thread through runOnUiThread or to the single executor for decoding and file
 * writes. Permission prompts form a chain in which each dialog answer or ActivityResultLauncher
 * callback starts the next step, and resetLocationPrompt ends the chain. Pending WebView requests
 * for files, geolocation and media are held in fields, and the launchers clear each one before
 * answering it.
 */
package com.ralbedex.app;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import config.AppSettings;
import support.WindowHelper;
import shortcuts.AppUtils;

/**
 * Hosts the web console in a WebView and bridges it to native permission, file, print,
 * share and tracking handling.
 *
 * <p>Tracking itself runs in {@link TrackingService}; this activity drives the permission
 * flow and forwards state between the page and the service.
 */
public class MainActivity extends AppCompatActivity {

    private static final String TAG = "SampleApp";
    /**
     * Base URI of the app. Its host seeds allowedHosts, and its scheme is the second scheme
     * accepted by isAppUrl.
     */
    public static final Uri HOME_URI = Uri.parse("https://app.example");

    /**
     * Hosts treated as app URLs, derived once from the base URL. {@link #isAppUrl}
     * compares against this set.
     */
    public static final HashSet<String> allowedHosts;
    static {
        HashSet<String> hosts = new HashSet<>();
        String appHost = HOME_URI.getHost();
        if (appHost != null) {
            // Lowercased with Locale.US so the stored host does not depend on the device locale;
            // isAppUrl lowercases the same way before comparing.
            String root = appHost.toLowerCase(Locale.US);
            hosts.add(root);
            if (root.startsWith("www.")) {
                hosts.add(root.substring(4));
            } else if (root.contains(".") && !root.matches("[0-9.]+")) {
                hosts.add("www." + root);
            }
        }
        allowedHosts = hosts;
    }

    /** Known app entry paths. */
    public static final HashSet<String> startPaths = new HashSet<>(Arrays.asList(
            "", "/", "/login", "/register",
            "/app", "/app/dashboard", "/app/my-day",
            "/platform", "/platform/dashboard"));

    /** Third-party hosts that should open in their native/external surface. */
    public static final HashSet<String> externalHosts = new HashSet<>(Arrays.asList(
            "wa.me", "api.whatsapp.com", "web.whatsapp.com", "whatsapp.com", "www.whatsapp.com",
            "maps.google.com", "maps.app.goo.gl", "goo.gl", "play.google.com",
            "www.youtube.com", "youtube.com", "youtu.be",
            "www.facebook.com", "facebook.com",
            "www.instagram.com", "instagram.com",
            "www.linkedin.com", "linkedin.com",
            "x.com", "twitter.com"));

    // region Views and long-lived resources
    public View mainView;
    /**
     * Set to null in onDestroy, which is why later callers check it for null before use.
     */
    public WebView webView;
    /**
     * Edge-to-edge drawing puts content behind the system bars, so this view and navScrimView are
     * painted with the page colors in applyBarColors to tint the bar areas.
     */
    public View statusScrimView;
    public View navScrimView;
    public View loadingOverlay;
    public LinearProgressIndicator progressBar;
    /**
     * Infinite pulse on the loading overlay. It runs only on a first launch and is canceled when
     * the overlay fade ends and in onDestroy.
     */
    public ObjectAnimator pulseAnimator;

    /** SystemClock.elapsedRealtime when the first-load wait began. */
    public long loadStartTime;

    /** True once the loading overlay has been dismissed. */
    public boolean splashDone;

    /**
     * Private preferences that hold the "asked:<permission>" flags read by
     * isPermissionPermanentlyDenied.
     */
    public SharedPreferences prefs;
    /**
     * Tracking settings. startTracking writes through its prefs field, and onResume and
     * requestBackgroundAccess read isTrackingEnabled from it.
     */
    public AppSettings trackingPrefs;

    /** Gates the JS bridge methods until the app page is ready. */
    public volatile boolean pageReady;

    /** True while the error page is shown, so recovery can reload a safe URL. */
    public boolean showingError;

    /** URL reloaded by {@code retry()}. */
    public String retryUrl;

    /**
     * Kept so onDestroy can unregister it. It stays null when registration threw, so onDestroy
     * skips the unregister call.
     */
    public NetworkAvailableCallback networkCallback;
    public long timestamp;

    /** Off-screen WebView used to print HTML documents. */
    public WebView printWebView;
    // endregion

    // region Pending file prompts
    public ValueCallback<Uri[]> filePathCallback;
    /**
     * Set together with filePathCallback by the chrome client; openFileChooser does nothing unless
     * both are present.
     */
    public WebChromeClient.FileChooserParams fileChooserParams;
    /**
     * FileProvider URI of cameraFile, handed to the camera as its output target. fileLauncher
     * clears both fields after every result.
     */
    public Uri cameraUri;
    public File cameraFile;

    /** Capture mode last reported by the page, and when it was reported. */
    public volatile String captureSource;
    /**
     * elapsedRealtime of the last fileCapture call. openFileChooser honors captureSource only
     * within 10 seconds of this time.
     */
    public volatile long captureTime;
    // endregion

    // region Pending permission prompts
    /** Pending WebView geolocation prompt. */
    public GeolocationPermissions.Callback geolocationCallback;
    /**
     * Origin paired with geolocationCallback; it is passed back unchanged when the callback is
     * invoked.
     */
    public String geolocationOrigin;

    /** Pending WebView media permission request. */
    public PermissionRequest permissionRequest;

    /**
     * Avoids overlapping location/background prompts and records that the current
     * prompt has already requested background access.
     */
    public boolean locationPrompting;
    /**
     * Set just before the background dialog is shown, so later passes of the same flow skip it.
     * requestPermissionsTask clears it so that an explicit page request can ask again.
     */
    public boolean backgroundPrompted;

    /** Run when the activity launched by {@link #launchIntent} returns. */
    public Runnable onReturnAction;
    // endregion

    public final Handler handler = new Handler(Looper.getMainLooper());

    /** Single worker for Base64 decoding and file writes off the main thread. */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    /** Last applied bar colors; Integer.MIN_VALUE until the page sets them. */
    public int statusBarColor = Integer.MIN_VALUE;
    /**
     * applyBarColors compares against both fields and returns early when neither color changed.
     */
    public int navigationBarColor = Integer.MIN_VALUE;

    // region Activity result launchers

    /** Foreground location request started from the tracking prompt. */
    public final ActivityResultLauncher<String[]> locationLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                // Ignores the result map and re-checks the actual grant state through AppUtils. On
                // success it continues with background access; otherwise it records the denial and
                // ends the flow.
                if (AppUtils.isLocationGranted(this)) {
                    requestBackgroundAccess();
                } else {
                    onLocationDenied();
                }
            });

    /** Location request behind a pending WebView geolocation prompt. */
    public final ActivityResultLauncher<String[]> geolocationLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                // The callback and origin are copied and cleared before invoking, so the callback
                // cannot be invoked twice and a prompt stored during the call is not wiped
                // afterwards.
                GeolocationPermissions.Callback callback = geolocationCallback;
                String origin = geolocationOrigin;
                geolocationCallback = null;
                geolocationOrigin = null;
                if (callback != null) {
                    // The third argument, false, tells WebView not to retain the decision, so the
                    // page is asked through this path again next time.
                    callback.invoke(origin, AppUtils.isLocationGranted(this), false);
                }
            });

    /**
     * The result is ignored: granted or not, the flow continues with the notification step.
     */
    public final ActivityResultLauncher<String> backgroundLocationLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), granted -> requestNotificationPermission());

    /**
     * Continues with the battery-optimization step whatever the user answered.
     */
    public final ActivityResultLauncher<String> notificationLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), granted -> requestBatteryOptimizationExemption());

    /** Settings and other intents whose return continues the permission flow. */
    public final ActivityResultLauncher<Intent> trackingLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                // Reads and clears the action before running it, so an action that calls
                // launchIntent again installs its own follow-up without having it erased
                // afterwards.
                Runnable action = onReturnAction;
                onReturnAction = null;
                // The result code is not checked, because settings screens return no useful
                // result; each follow-up re-checks the real state itself.
                if (action != null) action.run();
            });

    /** Camera permission asked before opening the file chooser. */
    public final ActivityResultLauncher<String> cameraPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), granted -> openFileChooser(granted));

    /**
     * Answers the pending WebView media request once the single runtime permission has been asked.
     */
    public final ActivityResultLauncher<String> mediaPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), granted -> {
                PermissionRequest request = permissionRequest;
                permissionRequest = null;
                // No pending request, for example when it was already answered, means nothing to
                // do.
                if (request == null) return;
                if (granted) {
                    // Grants every resource the page asked for in one call.
                    request.grant(request.getResources());
                } else {
                    request.deny();
                }
            });

    /** Camera or file chooser result, delivered to the pending WebView callback. */
    public final ActivityResultLauncher<Intent> fileLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                // The page's callback is gone, so a photo written for it has no consumer. The
                // capture file is deleted, with deleteOnExit as a fallback when delete fails.
                if (filePathCallback == null) {
                    if (cameraFile != null) {
                        // Nobody waits for this capture any more: discard it.
                        if (cameraFile.exists() && !cameraFile.delete()) {
                            cameraFile.deleteOnExit();
                        }
                    }
                    cameraFile = null;
                    cameraUri = null;
                    return;
                }
                // results stays null on cancel or failure, and null tells WebView that no file was
                // chosen.
                Uri[] results = null;
                if (result.getResultCode() == android.app.Activity.RESULT_OK) {
                    Intent data = result.getData();
                    // A single data URI takes precedence; ClipData is read only when the intent
                    // carries no data URI, as with multi-select pickers.
                    if (data != null && data.getData() != null) {
                        results = new Uri[]{data.getData()};
                    } else if (data != null && data.getClipData() != null) {
                        ClipData clip = data.getClipData();
                        // One URI per clip item. For example, three selected documents give a
                        // three-element array.
                        results = new Uri[clip.getItemCount()];
                        for (int index = 0; index < results.length; index++) {
                            results[index] = clip.getItemAt(index).getUri();
                        }
                    } else if (cameraFile != null && cameraFile.exists() && cameraFile.length() > 0) {
                        // Camera apps write to the output URI and usually return no data, so a
                        // non-empty capture file is the success signal.
                        results = new Uri[]{cameraUri};
                    }
                }
                // The callback is cleared before it is answered, so the page is answered only
                // once.
                ValueCallback<Uri[]> callback = filePathCallback;
                filePathCallback = null;
                if (callback != null) {
                    callback.onReceiveValue(results);
                }
                // The camera-owned file is now either selected or unusable.
                cameraFile = null;
                cameraUri = null;
            });
    // endregion

    // region URL and color helpers

    /** Whether the URL is an HTTPS URL on one of the app hosts. */
    public static boolean isAppUrl(String url) {
        // Null or unparsable input falls through to false.
        if (url != null) {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            if ("https".equalsIgnoreCase(scheme) || scheme != null && scheme.equalsIgnoreCase(HOME_URI.getScheme())) {
                String host = uri.getHost();
                if (host != null) {
                    String lowerHost = host.toLowerCase(Locale.US);
                    if (allowedHosts.contains(lowerHost)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Parses rgb()/rgba(), color(srgb ...) and hex CSS colors; null when unknown or nearly transparent. */
    public static Integer parseCssColor(String css) {
        if (css == null) {
            return null;
        }
        // Trimmed and lowercased first, so "RGB(...)" and " #FFF" are handled the same way.
        String value = css.trim().toLowerCase(Locale.US);
        try {
            if (value.startsWith("rgb")) {
                // Takes the text between the parentheses and splits it on commas, spaces and
                // slashes. For example, "rgba(255, 0, 0, 0.5)" gives [255, 0, 0, 0.5], and "rgb(0
                // 0 0 / 0)" gives [0, 0, 0, 0].
                String[] parts = value.substring(value.indexOf('(') + 1, value.indexOf(')')).trim().split("[,\\s/]+");
                // Fewer than three channels cannot form a color.
                if (parts.length < 3) {
                    return null;
                }
                // An alpha below 0.1 counts as transparent and returns null, so callers keep their
                // previous color; "rgb(0 0 0 / 0)" ends here.
                if (parts.length > 3 && Float.parseFloat(parts[3].replace("%", "")) < 0.1f) {
                    return null;
                }
                // Channels are rounded and alpha is dropped, so the result is always opaque. For
                // example, "rgba(255, 0, 0, 0.5)" becomes solid red, and 127.6 rounds to 128.
                return Color.rgb(Math.round(Float.parseFloat(parts[0])), Math.round(Float.parseFloat(parts[1])),
                        Math.round(Float.parseFloat(parts[2])));
            }
            if (value.startsWith("color(srgb")) {
                // color(srgb ...) channels run from 0 to 1 and are scaled by 255. For example,
                // "color(srgb 1 0.5 0)" gives 255, 128 and 0, since 127.5 rounds up.
                String[] parts = value.substring(value.indexOf("srgb") + 4, value.indexOf(')')).trim().split("[\\s/]+");
                if (parts.length < 3) {
                    return null;
                }
                return Color.rgb(Math.round(Float.parseFloat(parts[0]) * 255f),
                        Math.round(Float.parseFloat(parts[1]) * 255f), Math.round(Float.parseFloat(parts[2]) * 255f));
            }
            // An eight-digit value such as "#11223344" is rotated to "#44112233" before parsing;
            // six-digit values are parsed as they are.
            if (value.startsWith("#")) {
                // Expands three-digit shorthand: "#abc" becomes "#aabbcc".
                if (value.length() == 4) {
                    value = "#" + value.charAt(1) + value.charAt(1) + value.charAt(2) + value.charAt(2)
                            + value.charAt(3) + value.charAt(3);
                }
                // CSS #RRGGBBAA becomes Android #AARRGGBB.
                return Color.parseColor(value.length() == 9 ? "#" + value.substring(7) + value.substring(1, 7) : value);
            }
        } catch (Exception ignore) {
        }
        // Named colors, unknown formats and any parse failure, such as a missing parenthesis or a
        // bad number, all end here with null.
        return null;
    }

    /** Prints the given WebView with a file-name-safe job title. */
    public static void printContent(MainActivity activity, WebView view, String title) {
        try {
            PrintManager printManager = activity.getSystemService(PrintManager.class);
            // Without a print service there is nothing to do, and the caller gets no signal.
            if (printManager == null) {
                return;
            }
            // Blank or null titles fall back to "SampleApp", and characters that are invalid in
            // file names become underscores. For example, "Report 3/4: Q1" becomes "Report 3_4_
            // Q1".
            String jobName = (title != null && !title.trim().isEmpty() ? title.trim() : "SampleApp")
                    .replaceAll("[\\\\/:*?\"<>|]", "_");
            // Default attributes leave paper size and other choices to the system print dialog.
            printManager.print(jobName, view.createPrintDocumentAdapter(jobName), new PrintAttributes.Builder().build());
        } catch (Exception e) {
            // Any failure is only logged; the user sees no message.
            Log.e(TAG, "Print failed", e);
        }
    }

    /** Whether the color is light enough to need dark bar icons. */
    public static boolean isLightColor(int color) {
        // Weights the channels as perceived luminance, using the well-known 0.299/0.587/0.114
        // weights.
        double red = Color.red(color) * 0.299;
        double redGreen = Color.green(color) * 0.587 + red;
        // White gives 1.0 and is light, so it gets dark icons. #336699 gives (15.2 + 59.9 + 17.4)
        // / 255, about 0.36, which is dark and gets light icons.
        return (Color.blue(color) * 0.114 + redGreen) / 255.0 > 0.6;
    }
    // endregion

    // region Permission checks

    /** Whether the accept types ask for images. */
    public static boolean acceptsImages(String[] acceptTypes) {
        // A missing accept list means no images were requested, so no camera is offered.
        if (acceptTypes == null) return false;
        boolean imageRequested = false;
        for (String type : acceptTypes) {
            if (type == null) continue;
            for (String token : type.split(",")) {
                token = token.trim().toLowerCase(Locale.US);
                // The extension pattern must match the whole token, so ".jpeg" matches but
                // ".jpeg2" does not.
                if (token.startsWith("image/") || token.matches("\\.(jpe?g|png|webp|heic|gif)")) {
                    imageRequested = true;
                }
            }
        }
        return imageRequested;
    }

    /** True when the permission was requested before and the system no longer shows a rationale. */
    public final boolean isPermissionPermanentlyDenied(String permission) {
        // A granted permission is never reported as blocked.
        if (AppUtils.checkPermission(this, permission) == PackageManager.PERMISSION_GRANTED) return false;
        // The rationale flag alone is false both before the first request and after a permanent
        // denial; the stored "asked:" flag tells these two cases apart.
        return prefs.getBoolean("asked:" + permission, false)
                && !shouldShowRequestPermissionRationale(permission);
    }

    /** Records that this permission has been requested. */
    public final void markPermissionAsked(String permission) {
        // apply() writes asynchronously, but the in-memory value is visible to the next getBoolean
        // at once.
        prefs.edit().putBoolean("asked:" + permission, true).apply();
    }

    /** Offers the app settings when the permission can no longer be requested. */
    public final void showPermissionBlocked(String permission) {
        // While the system would still show a rationale, the permission can be requested again, so
        // no settings snackbar is needed.
        if (shouldShowRequestPermissionRationale(permission)) {
            return;
        }
        Snackbar snackbar = Snackbar.make(mainView, getString(R.string.permission_blocked), Snackbar.LENGTH_LONG);
        // The action leads to the app's system settings through SettingsClickListener.
        snackbar.setAction(getString(R.string.settings), new SettingsClickListener(this));
        snackbar.show();
    }
    // endregion

    // region WebView setup and lifecycle

    /** Sets up the window, the WebView, the bridge and the loading overlay. */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Installs the compat splash screen before the content view is inflated.
        SplashScreen splashScreen = SplashScreen.installSplashScreen(this);
        super.onCreate(savedInstanceState);
        // Lets content draw behind the system bars. The insets listener and the two scrim views
        // make up the bar areas.
        EdgeToEdge.enable(this);

        setContentView(R.layout.activity_main);
        // A condition that is always false lets the system splash go at the first frame; the app's
        // own loadingOverlay then covers page loading.
        splashScreen.setKeepOnScreenCondition(() -> false);
        splashScreen.setOnExitAnimationListener(ListenerDispatcher::fadeOut);
        // Holds the per-permission "asked:" flags.
        prefs = getSharedPreferences("ralbedex", MODE_PRIVATE);
        trackingPrefs = new AppSettings(this, 10);

        mainView = findViewById(R.id.main);
        webView = findViewById(R.id.webview);
        statusScrimView = findViewById(R.id.statusScrim);
        navScrimView = findViewById(R.id.navScrim);
        loadingOverlay = findViewById(R.id.loadingOverlay);
        progressBar = findViewById(R.id.pageProgress);

        AppUtils.initWindow(this);

        ViewCompat.setOnApplyWindowInsetsListener(mainView, new MainActivityCallback(this, 0));
        // Forces an insets pass so the listener runs before the first layout.
        mainView.requestApplyInsets();

        // The true/true "light" appearance gives dark icons over the white overlay until page
        // colors arrive and the overlay is gone.
        setSystemBarIcons(true, true);
        // The bar adjustments run only from API 29 upward.
        if (Build.VERSION.SDK_INT >= 29) {
            WindowHelper.adjustStatusBar(getWindow());
            WindowHelper.adjustNavigationBar(getWindow());
        }

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);
        // Together with setSupportMultipleWindows, this routes window.open calls to the chrome
        // client instead of ignoring them.
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);
        settings.setSupportZoom(false);
        // Lets page media start without a user tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
        // An HTTPS page cannot load HTTP subresources.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);

        // Follow the system font scale, capped at 130%.
        float fontScale = getResources().getConfiguration().fontScale;
        // For example, a font scale of 1.15 gives 115%, 1.5 is capped at 130%, and 0.85 gives 85%,
        // since there is no lower bound.
        settings.setTextZoom(Math.min(130, Math.round(fontScale * 100f)));

        // Marks requests as coming from the app.
        String userAgent = settings.getUserAgentString();
        // Appended to the default string, so the engine's own identification is kept and the
        // server can also recognize the app.
        settings.setUserAgentString(userAgent + " RalbeDexApp/1.0.0");
        WebView.setWebContentsDebuggingEnabled(false);

        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        // First-party cookies are kept for the session; third-party cookies are refused for this
        // WebView.
        cookies.setAcceptThirdPartyCookies(webView, false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Renderer priority exists only from API 26, hence the version check.
            SystemApiHelper.setRendererPriority(webView);
        }

        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // White matches the loading overlay, so no dark frame shows before the page paints.
        webView.setBackgroundColor(Color.WHITE);

        // Bridge methods are invoked by the WebView off the main thread.
        webView.addJavascriptInterface(new AppBridge(), "RalbeDexApp");

        webView.setDownloadListener(new DownloadStartListener(this));
        webView.setWebViewClient(new MainWebViewClient(this));
        webView.setWebChromeClient(new MainChromeClient(this));

        // Registered with this activity as lifecycle owner, so the dispatcher removes the callback
        // when the activity is destroyed.
        getOnBackPressedDispatcher().addCallback(this, new WebViewBackCallback(this));

        ConnectivityManager connectivity = getSystemService(ConnectivityManager.class);
        if (connectivity != null) {
            NetworkAvailableCallback callback = networkCallback =
                    new NetworkAvailableCallback(this, NetworkAvailableCallback.ON_AVAILABLE);
            try {
                // Registration can throw, for example when the app has too many callbacks
                // registered. The field is then reset so onDestroy does not try to unregister.
                connectivity.registerDefaultNetworkCallback(callback);
            } catch (Exception e) {
                networkCallback = null;
            }
        }

        try {
            ArrayList<ShortcutInfoCompat> shortcuts = new ArrayList<>();
            // Each shortcut opens an app URL in this activity, so it passes isAppUrl in onCreate
            // or onNewIntent.
            shortcuts.add(buildShortcut("my_day", R.string.shortcut_my_day,
                    R.string.shortcut_my_day,
                    R.drawable.ic_shortcut_myday, "/app/my-day"));
            shortcuts.add(buildShortcut("live", R.string.shortcut_live,
                    R.string.shortcut_live_long,
                    R.drawable.ic_shortcut_live, "/app/live"));
            AppUtils.publishShortcuts(this, shortcuts);
        } catch (Exception e) {
            // A failure to publish is only logged and does not stop startup.
            Log.w(TAG, "Shortcuts not published", e);
        }

        // Static reference to the live activity. onDestroy clears it only if it still points here,
        // so a newer instance's reference survives.
        Analytics.activity = this;

        // restoreState returns null when nothing could be restored. On success no load is started
        // and the overlay goes at once, without the minimum display time.
        if (savedInstanceState != null && webView.restoreState(savedInstanceState) != null) {
            revealWhenReady(true);
        } else {
            // First launch: animate the loading overlay until the page is revealed
            // or the 15-second fallback fires.
            loadStartTime = SystemClock.elapsedRealtime();
            View mark = findViewById(R.id.markCard);
            // The card starts at 86% size and overshoots to full size over 420 ms.
            mark.setScaleX(0.86f);
            mark.setScaleY(0.86f);
            mark.animate().scaleX(1f).scaleY(1f).setDuration(420)
                    .setInterpolator(new OvershootInterpolator(1.6f)).start();
            View wordmark = findViewById(R.id.wordmark);
            // 18 dp converted to pixels, so the slide distance looks the same at any screen
            // density.
            wordmark.setTranslationY(18 * getResources().getDisplayMetrics().density);
            wordmark.animate().alpha(1f).translationY(0).setStartDelay(160)
                    .setDuration(460).setInterpolator(new DecelerateInterpolator())
                    .start();
            // These fade in after 420 ms, when the card animation has ended.
            for (int id : new int[]{R.id.loadingProgress, R.id.loadingStatus, R.id.loadingFooter}) {
                findViewById(id).animate().alpha(1f).setStartDelay(420).setDuration(400).start();
            }
            // Each 1.5 s cycle grows the pulse to 1.4 times its size while fading it out,
            // repeating until canceled.
            pulseAnimator = ObjectAnimator.ofPropertyValuesHolder(findViewById(R.id.pulse),
                    PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.4f),
                    PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.4f),
                    PropertyValuesHolder.ofFloat(View.ALPHA, 1f, 0f));
            pulseAnimator.setDuration(1500);
            pulseAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            pulseAnimator.setInterpolator(new DecelerateInterpolator());
            pulseAnimator.start();

            // Safe deep links are honored; the login page is the default.
            Uri launchUri = getIntent() != null ? getIntent().getData() : null;
            // Only an app URL from the launch intent is honored; any other data, or no intent,
            // loads the login page.
            String initial = launchUri != null && isAppUrl(launchUri.toString())
                    ? launchUri.toString() : "https://app.example/login";
            webView.loadUrl(initial);
            // Fallback reveal if the page never signals readiness.
            handler.postDelayed(() -> revealWhenReady(true), 15000L);
        }
    }

    /** Loads app deep links delivered to the running activity. */
    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so getIntent returns the latest one.
        setIntent(intent);
        Uri uri = intent.getData();
        // Non-app URIs are ignored, and nothing loads after onDestroy has cleared webView.
        if (uri != null && isAppUrl(uri.toString()) && webView != null) {
            webView.loadUrl(uri.toString());
        }
    }

    /** Pauses WebView work and flushes cookies. */
    @Override
    public final void onPause() {
        if (webView != null) {
            webView.onPause();
            // pauseTimers pauses JavaScript timers for every WebView in the process, including
            // printWebView; onResume resumes them.
            webView.pauseTimers();
        }
        // Persists cookies to storage, so the session survives if the process is killed while
        // paused.
        CookieManager.getInstance().flush();
        super.onPause();
    }

    /** Resumes WebView work and refreshes tracking state. */
    @Override
    public final void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
            webView.resumeTimers();
        }
        // Restart tracking if it should be running but is not.
        if (trackingPrefs.isTrackingEnabled() && AppUtils.isLocationGranted(this)
                && !TrackingService.isTrackingActive()) {
            // Restarts tracking when the saved setting says it should run, location is granted and
            // the service reports it is not active.
            Analytics.startTracking(this, "resume");
        }
        Analytics.scheduleRefresh();
    }

    /** Saves WebView state unless the error page is shown. */
    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The error page is not saved, so restoreState later returns null and a fresh first load
        // runs instead of the error page coming back.
        if (webView != null && !showingError) {
            webView.saveState(outState);
        }
    }

    /** Releases receivers, listeners, and WebView references. */
    @Override
    public final void onDestroy() {
        // Clears the static reference only if it still points at this instance.
        if (Analytics.activity == this) {
            Analytics.activity = null;
        }
        if (networkCallback != null) {
            try {
                ConnectivityManager manager = getSystemService(ConnectivityManager.class);
                // The unregister call is wrapped in try/catch, so a failure here cannot block the
                // rest of the teardown.
                if (manager != null) manager.unregisterNetworkCallback(networkCallback);
            } catch (Exception ignore) {
            }
            networkCallback = null;
        }
        if (pulseAnimator != null) pulseAnimator.cancel();
        // Drops the 15-second reveal fallback and any pending reveal posts, so they cannot touch
        // views after destruction.
        handler.removeCallbacksAndMessages(null);
        // Interrupts running executor work and discards queued shares and saves.
        executor.shutdownNow();
        if (printWebView != null) {
            printWebView.destroy();
            printWebView = null;
        }
        if (webView != null) {
            webView.stopLoading();
            // Detached from its parent before destroy, so the view tree no longer references it.
            if (webView.getParent() instanceof ViewGroup) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }
            webView.destroy();
            // Later callbacks see null and skip their work.
            webView = null;
        }
        super.onDestroy();
    }
    // endregion

    // region Window colors, overlay and navigation

    /** Applies page-provided bar colors to the scrims and system bar icons. */
    public final void applyBarColors(int topColor, int bottomColor) {
        // The MIN_VALUE sentinel means no color yet. The top color defaults to white and the
        // bottom color defaults to the top one. For example, the first setBars("#000", null) makes
        // both bars black.
        if (topColor == Integer.MIN_VALUE) topColor = Color.WHITE;
        if (bottomColor == Integer.MIN_VALUE) bottomColor = topColor;
        // Unchanged colors skip repainting and the icon update.
        if (topColor == statusBarColor && bottomColor == navigationBarColor) return;
        statusBarColor = topColor;
        navigationBarColor = bottomColor;
        statusScrimView.setBackgroundColor(topColor);
        navScrimView.setBackgroundColor(bottomColor);
        // The root background follows the bottom color, so any gap between views matches the
        // navigation bar.
        mainView.setBackgroundColor(bottomColor);
        // Icon appearance follows the colors only after the overlay is gone.
        if (splashDone) {
            setSystemBarIcons(isLightColor(topColor), isLightColor(bottomColor));
        }
    }

    /** Sets light or dark appearance for the status and navigation bar icons. */
    public final void setSystemBarIcons(boolean status, boolean navigation) {
        WindowInsetsControllerCompat controller =
                new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        controller.setAppearanceLightStatusBars(status);
        controller.setAppearanceLightNavigationBars(navigation);
    }

    /** Fades the loading overlay out, keeping it up for at least 900 ms after loading began. */
    public final void revealWhenReady(boolean immediate) {
        // Runs only once: later calls return after splashDone is set, and nothing happens when
        // there is no overlay view.
        if (splashDone || loadingOverlay == null) return;
        // Keeps the overlay up for at least 900 ms after loading began. For example, a
        // non-immediate call 300 ms in gets a 600 ms delay and is posted again as immediate.
        long delay = immediate ? 0L
                : Math.max(0L, 900L - (SystemClock.elapsedRealtime() - loadStartTime));
        if (delay > 0L) {
            handler.postDelayed(() -> revealWhenReady(true), delay);
            return;
        }
        // Set before the fade starts, so calls that arrive during the animation return at once.
        splashDone = true;
        if (statusBarColor != Integer.MIN_VALUE) {
            // Applies the icon appearance that applyBarColors held back while the overlay was up,
            // but only if the page has sent colors.
            setSystemBarIcons(isLightColor(statusBarColor), isLightColor(navigationBarColor));
        }
        loadingOverlay.animate().alpha(0f).scaleX(1.04f).scaleY(1.04f).setDuration(260L)
                .withEndAction(() -> {
                    // GONE takes the overlay out of layout and touch handling once it is fully
                    // transparent.
                    loadingOverlay.setVisibility(View.GONE);
                    if (pulseAnimator != null) pulseAnimator.cancel();
                })
                .start();
    }

    /** Sends the native status to the page as a {@code ralbedex:native} event. */
    public final void dispatchNativeEvent() {
        // Skipped until the page is ready and while the error page is shown.
        if (webView != null && pageReady && !showingError) {
            // The status JSON goes straight into the script as an object literal for the event
            // detail. The script's try/catch swallows page errors, and the null callback ignores
            // the result.
            webView.evaluateJavascript("(function(){try{window.dispatchEvent(new CustomEvent('ralbedex:native',{detail:"
                    + Analytics.getStatus(this).toString() + "}));}catch(e){}})();", null);
        }
    }

    /** Opens the URI in another app. */
    public final void openExternal(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // BROWSABLE limits the targets to activities that accept links from a browser.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No app can handle the URI, so only a toast is shown.
            showToast(R.string.no_app);
        }
    }

    /**
     * Routes a navigation. Returns false when the WebView should load the URL itself.
     * With {@code loadInApp}, app URLs are loaded here instead.
     */
    public final boolean handleUrl(Uri uri, boolean loadInApp) {
        // Null or scheme-less URIs are left for the WebView to handle.
        if (uri == null || uri.getScheme() == null) {
            return false;
        }
        String scheme = uri.getScheme().toLowerCase(Locale.US);
        switch (scheme) {
            case "intent": {
                try {
                    // Parses the page's intent: URI into a real Intent; a malformed URI ends in
                    // the outer catch with a toast.
                    Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
                    // Only browsable targets, never an explicit component.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    // Clearing the component and selector keeps a page-built intent from naming a
                    // specific component, so only link-handling activities can receive it.
                    intent.setComponent(null);
                    intent.setSelector(null);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // A browser_fallback_url is routed again with loadInApp set, so an app URL
                        // loads in the WebView and anything else opens externally.
                        String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                        if (fallbackUrl != null) {
                            handleUrl(Uri.parse(fallbackUrl), true);
                        } else if (intent.getPackage() != null) {
                            // With no fallback URL but a named package, the store listing for that
                            // package is opened.
                            openExternal(Uri.parse("market://details?id=" + intent.getPackage()));
                        } else {
                            showToast(R.string.no_app);
                        }
                    }
                } catch (Exception e) {
                    showToast(R.string.no_app);
                }
                // intent: URIs are always consumed, whatever the outcome.
                return true;
            }
            case "blob":
            case "data":
            case "about":
            case "javascript":
                // These schemes stay inside the WebView.
                return false;
            case "http":
            case "https": {
                // A missing host becomes "", which matches no list entry.
                String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.US);
                String path = uri.getPath() != null ? uri.getPath() : "";
                // Listed third-party hosts and maps paths on the listed host always open
                // externally.
                if (!externalHosts.contains(host) && (!host.endsWith("google.com") || !path.startsWith("/maps"))) {
                    if (loadInApp) {
                        if (isAppUrl(uri.toString())) {
                            webView.loadUrl(uri.toString());
                            return true;
                        }
                        openExternal(uri);
                        return true;
                    }
                    // Without loadInApp, returning false lets the WebView load app URLs itself;
                    // any other web URL opens externally and returns true.
                    if (isAppUrl(uri.toString())) {
                        return false;
                    }
                    openExternal(uri);
                    return true;
                }
                openExternal(uri);
                return true;
            }
            default:
                // Other schemes, such as tel: or mailto:, are handed to the system.
                openExternal(uri);
                return true;
        }
    }

    /** Builds a launcher shortcut that opens the given app path. */
    public final ShortcutInfoCompat buildShortcut(String id, int shortLabelRes, int longLabelRes,
            int iconRes, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://app.example" + path), this, MainActivity.class);
        return new ShortcutInfoCompat.Builder(this, id)
                .setShortLabel(getString(shortLabelRes))
                .setLongLabel(getString(longLabelRes))
                .setIcon(IconCompat.createWithResource(this, iconRes))
                .setIntent(intent)
                .build();
    }

    /** Shows a short toast. */
    public final void showToast(int messageRes) {
        // getString resolves the message before showing it.
        Toast.makeText(this, getString(messageRes), Toast.LENGTH_SHORT).show();
    }
    // endregion

    // region File chooser

    /**
     * Opens the camera or a file chooser for the pending WebView file request.
     * The camera is offered only for image requests when {@code cameraAllowed}.
     */
    public final void openFileChooser(boolean cameraAllowed) {
        WebChromeClient.FileChooserParams params = fileChooserParams;
        // Both the params and the page callback must be pending; otherwise there is no request to
        // answer.
        if (params == null || filePathCallback == null) {
            return;
        }
        String[] acceptTypes = params.getAcceptTypes();
        boolean images = acceptsImages(acceptTypes);
        Intent cameraIntent = null;
        if (images && cameraAllowed) {
            // The page asked for the front camera shortly before this request.
            String source = captureSource;
            // Front camera only when the input has the capture attribute and the page reported
            // "user" less than 10 seconds ago. For example, a report 12 seconds old falls back to
            // the default lens.
            boolean frontCamera = params.isCaptureEnabled() && source != null
                    && SystemClock.elapsedRealtime() - captureTime < 10000L
                    && source.trim().equalsIgnoreCase("user");
            Intent capture = new Intent("android.media.action.IMAGE_CAPTURE");
            // No camera app means no camera intent, and only the file picker is offered.
            if (capture.resolveActivity(getPackageManager()) != null) {
                try {
                    File directory = new File(getCacheDir(), "camera");
                    if (directory.exists() || directory.mkdirs()) {
                        File[] files = directory.listFiles();
                        if (files != null) {
                            // Drop captures older than a day.
                            long cutoff = System.currentTimeMillis() - 86400000L;
                            for (File old : files) {
                                if (old.lastModified() < cutoff) {
                                    // The result is ignored; an old file that cannot be deleted
                                    // simply stays.
                                    old.delete();
                                }
                            }
                        }
                        // createTempFile gives a unique name in the camera cache directory for
                        // each capture.
                        cameraFile = File.createTempFile("IMG_", ".jpg", directory);
                        // The authority must match a FileProvider declared with the package name
                        // plus ".files".
                        cameraUri = FileProvider.getUriForFile(this, getPackageName() + ".files", cameraFile);
                        // "output" is the platform's EXTRA_OUTPUT key, so the camera writes the
                        // full image to cameraUri.
                        capture.putExtra("output", cameraUri);
                        // ClipData carries the output URI, so the read and write grant flags reach
                        // the camera app.
                        capture.setClipData(ClipData.newRawUri("", cameraUri));
                        capture.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        if (frontCamera) {
                            // Hint extras for the front lens; the camera app decides whether to
                            // honor them.
                            capture.putExtra("android.intent.extras.CAMERA_FACING", 1);
                            capture.putExtra("android.intent.extras.LENS_FACING_FRONT", 1);
                            capture.putExtra("android.intent.extra.USE_FRONT_CAMERA", true);
                        }
                        cameraIntent = capture;
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Camera file failed", e);
                }
            }
        }
        // With the capture attribute set, the camera opens directly without a chooser.
        if (cameraIntent != null && params.isCaptureEnabled()) {
            try {
                fileLauncher.launch(cameraIntent);
            } catch (ActivityNotFoundException e) {
                // The page's callback is answered with null so its input does not stay waiting.
                ValueCallback<Uri[]> callback = filePathCallback;
                if (callback != null) {
                    callback.onReceiveValue(null);
                }
                filePathCallback = null;
                showToast(R.string.no_app);
            }
            return;
        }
        Intent content = new Intent(Intent.ACTION_GET_CONTENT);
        content.addCategory(Intent.CATEGORY_OPENABLE);
        // LinkedHashSet drops duplicates and keeps the order the types were given in.
        LinkedHashSet<String> mimeTypes = new LinkedHashSet<>();
        if (acceptTypes != null) {
            for (String type : acceptTypes) {
                if (type == null) continue;
                for (String token : type.split(",")) {
                    String accept = token.trim().toLowerCase(Locale.US);
                    if (accept.isEmpty()) continue;
                    // Full MIME types pass through as given; ".csv" and ".geojson" expand to
                    // several types because providers label these files in different ways.
                    if (accept.contains("/")) {
                        mimeTypes.add(accept);
                    } else if (accept.equals(".csv")) {
                        mimeTypes.addAll(Arrays.asList("text/csv",
                                "text/comma-separated-values", "application/vnd.ms-excel", "text/plain"));
                    } else if (accept.equals(".geojson")) {
                        mimeTypes.addAll(Arrays.asList("application/geo+json",
                                "application/json", "application/octet-stream"));
                    } else if (accept.startsWith(".")) {
                        // Other extensions are looked up in MimeTypeMap, and unknown ones are
                        // dropped. For example, ".pdf" adds "application/pdf".
                        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(accept.substring(1));
                        if (mimeType != null) {
                            mimeTypes.add(mimeType);
                        }
                    }
                }
            }
        }
        if (mimeTypes.isEmpty()) {
            // When no type is usable, everything is allowed.
            mimeTypes.add("*/*");
        }
        String[] types = mimeTypes.toArray(new String[0]);
        if (types.length == 1) {
            content.setType(types[0]);
        } else {
            content.setType("*/*");
            content.putExtra(Intent.EXTRA_MIME_TYPES, types);
        }
        // Multi-select is allowed only when the page's input asked for several files.
        content.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,
                params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE);
        Intent chooser = Intent.createChooser(content,
                getString(images ? R.string.choose_image : R.string.choose_file));
        if (cameraIntent != null) {
            // When capture was not required, the camera appears as an extra entry in the chooser.
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});
        }
        try {
            fileLauncher.launch(chooser);
        } catch (ActivityNotFoundException e) {
            // Same fallback as the camera path: answer with null, clear the callback and show a
            // toast.
            ValueCallback<Uri[]> callback = filePathCallback;
            if (callback != null) {
                callback.onReceiveValue(null);
            }
            filePathCallback = null;
            showToast(R.string.no_app);
        }
    }
    // endregion

    /** Exposes the JS bridge; most methods are callable only after {@link #pageReady}. */
    public class AppBridge {

        /**
         * Private, so the only instance is the one onCreate registers as "RalbeDexApp".
         */
        private AppBridge() {
        }

        static void openLocationSettingsTask(MainActivity activity) {
            try {
                // Started directly, not through launchIntent, so returning from settings continues
                // no flow.
                activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            } catch (ActivityNotFoundException e) {
                activity.showToast(R.string.no_app);
            }
        }

        @android.webkit.JavascriptInterface
        public String version() {
            return "1.0.0";
        }

        @android.webkit.JavascriptInterface
        public boolean isApp() {
            return true;
        }

        @android.webkit.JavascriptInterface
        public void retry() {
            // Not gated by pageReady, so the error page can call it.
            runOnUiThread(() -> retryTask(MainActivity.this));
        }

        static void retryTask(MainActivity activity) {
            // Acts only while the error page is shown. showingError is cleared first, so a
            // repeated call does not reload again.
            if (activity.webView != null && activity.showingError) {
                activity.showingError = false;
                String url = activity.retryUrl;
                // Reloads the stored URL, or the login page when none was stored.
                activity.webView.loadUrl(url != null ? url : "https://app.example/login");
            }
        }

        @android.webkit.JavascriptInterface
        public void openLocationSettings() {
            // Calls made before the page is ready are dropped silently.
            if (!pageReady) return;
            runOnUiThread(() -> openLocationSettingsTask(MainActivity.this));
        }

        @android.webkit.JavascriptInterface
        public String status() {
            // Synchronous: returns the native state as JSON.
            if (!pageReady) return "{}";
            // Runs on the bridge thread and returns the same JSON that dispatchNativeEvent sends.
            return Analytics.getStatus(MainActivity.this).toString();
        }

        @android.webkit.JavascriptInterface
        public void saveFailed() {
            // Not gated by pageReady; it only shows a toast on the main thread.
            runOnUiThread(this::saveFailedTask);
        }

        void saveFailedTask() {
            showToast(R.string.download_failed);
        }

        void setBarsTask(Integer top, Integer bottom) {
            // A null color keeps the current one. If no color was ever set, the MIN_VALUE sentinel
            // passes through and applyBarColors supplies its defaults.
            int topColor = top != null ? top : statusBarColor;
            int bottomColor = bottom != null ? bottom : navigationBarColor;
            applyBarColors(topColor, bottomColor);
        }

        @android.webkit.JavascriptInterface
        public void printPage() {
            if (!pageReady) return;
            runOnUiThread(this::printPageTask);
        }

        @android.webkit.JavascriptInterface
        public void setBars(String topColor, String bottomColor) {
            if (!pageReady) return;
            // Parsing happens on the bridge thread, and only the resulting Integers are passed to
            // the main thread.
            Integer top = parseCssColor(topColor);
            Integer bottom = parseCssColor(bottomColor);
            runOnUiThread(() -> setBarsTask(top, bottom));
        }

        @android.webkit.JavascriptInterface
        public void requestPermissions() {
            if (!pageReady) return;
            runOnUiThread(this::requestPermissionsTask);
        }

        void shareTask(String text, String url, String subject) {
            StringBuilder message = new StringBuilder(text == null ? "" : text);
            if (url != null && !url.isEmpty() && message.indexOf(url) < 0) {
                if (message.length() > 0) {
                    message.append('\n');
                }
                message.append(url);
            }
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            if (subject != null && !subject.isEmpty()) {
                share.putExtra(Intent.EXTRA_SUBJECT, subject);
            }
            share.putExtra(Intent.EXTRA_TEXT, message.toString());
            // A chooser lets the user pick the target app every time.
            startActivity(Intent.createChooser(share, getString(R.string.share_via)));
        }

        @android.webkit.JavascriptInterface
        public void share(String title, String text, String url) {
            if (!pageReady) return;
            // The page's title becomes the share subject.
            runOnUiThread(() -> shareTask(text, url, title));
        }

        @android.webkit.JavascriptInterface
        public void shareFile(
                String base64Data, String filename, String mimeType, String title, String text
        ) {
            if (!pageReady) return;
            // Decoding and writing run on the single executor, one at a time and in order with
            // saveBase64 tasks.
            executor.execute(() -> {
                // Bad Base64 gives null, and the user then sees the failure toast.
                byte[] bytes = AppUtils.decodeBase64(base64Data);
                Uri fileUri = null;
                if (bytes != null) {
                    try {
                        File directory = new File(getCacheDir(), "shared");
                        if (directory.exists() || directory.mkdirs()) {
                            // A file with the same sanitized name replaces the earlier shared
                            // copy.
                            File file = new File(directory, AppUtils.sanitizeFileName(filename));
                            try (FileOutputStream out = new FileOutputStream(file)) {
                                out.write(bytes);
                            }
                            fileUri = FileProvider.getUriForFile(MainActivity.this,
                                    getPackageName() + ".files", file);
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "Share file failed", e);
                    }
                }
                final Uri finalUri = fileUri;
                // Returns to the main thread to start the share activity.
                runOnUiThread(() -> {
                    if (finalUri == null) {
                        showToast(R.string.download_failed);
                        return;
                    }
                    // An empty or missing MIME type falls back to a generic binary type.
                    String actualMime = mimeType == null || mimeType.isEmpty()
                            ? "application/octet-stream" : mimeType;
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType(actualMime);
                    share.putExtra(Intent.EXTRA_STREAM, finalUri);
                    if (text != null && !text.isEmpty()) {
                        share.putExtra(Intent.EXTRA_TEXT, text);
                    }
                    if (title != null && !title.isEmpty()) {
                        share.putExtra(Intent.EXTRA_SUBJECT, title);
                    }
                    // setType() does not grant access to EXTRA_STREAM; ClipData carries
                    // the URI so the read grant reaches the target.
                    share.setClipData(ClipData.newRawUri(
                            title == null ? "" : title, finalUri));
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(share, getString(R.string.share_via)));
                });
            });
        }

        @android.webkit.JavascriptInterface
        public void fileCapture(String mode) {
            if (!pageReady) return;
            // Both fields are volatile: they are written on the bridge thread and read on the main
            // thread in openFileChooser.
            captureSource = mode;
            captureTime = SystemClock.elapsedRealtime();
        }

        void startTrackingTask(String previousKey) {
            TrackingService service = TrackingService.instance;
            // The key comparison, refresh and sync happen only when a service instance exists and
            // reports active tracking.
            if (service != null && TrackingService.isTrackingActive()) {
                // Report a device key change while the service is running.
                if (!previousKey.equals(trackingPrefs.deviceKey())) {
                    Analytics.queueEvent(MainActivity.this, "TrackingStarted",
                            "new device key", null, null);
                }
                service.refreshTracking();
                // Queues a sync right after the refresh.
                BackgroundRunner.enqueueSync(getApplicationContext(),
                        null, false);
            }
            // Runs the permission flow on every start; it returns at once while another flow is
            // still prompting.
            requestLocationPermission(MainActivity.this);
        }

        @android.webkit.JavascriptInterface
        public void saveBase64(String base64Data, String filename, String mimeType) {
            if (!pageReady) return;
            executor.execute(new FileSaveRunnable(
                    MainActivity.this, base64Data, filename, mimeType, 1));
        }

        void printHtmlTask(String html, String title) {
            // Release the previous off-screen print renderer.
            if (printWebView != null) {
                printWebView.destroy();
                printWebView = null;
            }
            printWebView = new WebView(MainActivity.this);
            // Scripts in the printed HTML never run, and relative links resolve against the app
            // origin given as base URL.
            printWebView.getSettings().setJavaScriptEnabled(false);
            printWebView.setWebViewClient(new PageFinishedClient(MainActivity.this, title));
            printWebView.loadDataWithBaseURL("https://app.example/", html,
                    "text/html", "utf-8", null);
        }

        @android.webkit.JavascriptInterface
        public void printHtml(String html, String title) {
            if (!pageReady) return;
            runOnUiThread(() -> printHtmlTask(html, title));
        }

        void printPageTask() {
            // Prints the live page under the fixed job name.
            if (webView != null) printContent(MainActivity.this, webView, "SampleApp");
        }

        void requestPermissionsTask() {
            // Clears the flag so this explicit request can show the background dialog again.
            backgroundPrompted = false;
            requestLocationPermission(MainActivity.this);
        }

        @android.webkit.JavascriptInterface
        public void startTracking(String apiBase, String deviceKey,
                                  double intervalMinutes, String displayName) {
            // Stores the tracking settings, then continues on the main thread.
            if (!pageReady) return;
            // Rejects blank keys and the literal strings "undefined" and "null" that a page
            // produces when it stringifies a missing value.
            if (deviceKey == null || deviceKey.trim().isEmpty()
                    || "undefined".equals(deviceKey) || "null".equals(deviceKey)) {
                Log.w(TAG, "startTracking without a device key: ignored");
                return;
            }
            // NaN becomes 0, and other values are rounded, for example 2.6 to 3;
            // AppSettings.clampInterval then bounds the result before it is stored.
            int minutes = Double.isNaN(intervalMinutes) ? 0
                    : (int) Math.round(intervalMinutes);
            // Captured before the write below, so startTrackingTask can detect a key change.
            String previousKey = trackingPrefs.deviceKey();
            // Written on the bridge thread with apply(), so trackingEnabled is already true in
            // memory when the main-thread task runs.
            trackingPrefs.prefs.edit()
                    .putString("apiBase",
                            apiBase == null ? "" : apiBase.trim())
                    .putString("deviceKey", deviceKey.trim())
                    .putInt("intervalMinutes",
                            AppSettings.clampInterval(minutes))
                    .putString("userName",
                            displayName == null ? "" : displayName.trim())
                    .putBoolean("trackingEnabled", true)
                    .apply();
            runOnUiThread(() -> startTrackingTask(previousKey));
        }

        void stopTrackingTask() {
            // Stops tracking through Analytics on the main thread.
            Analytics.stopTracking(MainActivity.this, "app");
        }

        @android.webkit.JavascriptInterface
        public void stopTracking() {
            if (!pageReady) return;
            runOnUiThread(this::stopTrackingTask);
        }

        @android.webkit.JavascriptInterface
        public void flush() {
            if (!pageReady) return;
            // Queues a sync directly from the bridge thread, without posting to the main thread.
            BackgroundRunner.enqueueSync(getApplicationContext(), null, false);
        }

    }

    // region Tracking permission flow and confirmations

    /**
     * Starts the permission flow: foreground location, then background location,
     * notifications, battery optimization and GPS.
     */
    public static void requestLocationPermission(MainActivity activity) {
        // Only one flow runs at a time. The paths shown end in resetLocationPrompt, which clears
        // this flag again.
        if (activity.locationPrompting || activity.isFinishing()) return;
        activity.locationPrompting = true;
        if (AppUtils.isLocationGranted(activity)) {
            // Foreground location is already granted, so the flow moves on to the background step.
            activity.requestBackgroundAccess();
        } else if (activity.isPermissionPermanentlyDenied(
                "android.permission.ACCESS_FINE_LOCATION")) {
            // The permission can no longer be requested, so the dialog offers the app's settings
            // page and re-checks the grant on return.
            activity.showConfirmDialog(R.string.tracking_location_title,
                    R.string.tracking_location_message, R.string.open_settings,
                    () -> {
                        Intent settings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null));
                        if (!activity.launchIntent(settings, () -> {
                            if (AppUtils.isLocationGranted(activity)) {
                                activity.requestBackgroundAccess();
                            } else {
                                activity.onLocationDenied();
                            }
                        })) {
                            // The settings screen could not be opened, so the flow ends.
                            activity.resetLocationPrompt();
                        }
                    },
                    activity::resetLocationPrompt);
        } else {
            activity.showConfirmDialog(R.string.tracking_location_title,
                    R.string.tracking_location_message, R.string.allow,
                    () -> {
                        // Marked before launching, so a later refusal with "don't ask again" is
                        // recognized as permanent next time.
                        activity.markPermissionAsked("android.permission.ACCESS_FINE_LOCATION");
                        // Fine and coarse are requested together, so the user can grant
                        // approximate location only.
                        activity.locationLauncher.launch(new String[]{
                                "android.permission.ACCESS_FINE_LOCATION",
                                "android.permission.ACCESS_COARSE_LOCATION"});
                    }, activity::resetLocationPrompt);
        }
    }

    /** Launches an intent for result and runs {@code onReturn} when it comes back. */
    public final boolean launchIntent(Intent intent, Runnable onReturn) {
        try {
            // Set before launching, and cleared if the launch fails, so a stale action never runs
            // on a later result. Only one follow-up action can be pending at a time.
            onReturnAction = onReturn;
            trackingLauncher.launch(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            onReturnAction = null;
            return false;
        }
    }

    /** Continues after foreground location: starts tracking and asks for background access. */
    public final void requestBackgroundAccess() {
        // Starts tracking as soon as foreground location is available, if tracking is enabled.
        if (trackingPrefs.isTrackingEnabled()) {
            Analytics.startTracking(this, "app");
        }
        Analytics.scheduleRefresh();
        int sdk = Build.VERSION.SDK_INT;
        // Background location is a separate permission only from API 29. Below that, or when it is
        // already held or was already asked in this flow, the flow goes straight to notifications.
        if (sdk >= 29 && !AppUtils.hasBackgroundLocationPermission(this) && !backgroundPrompted) {
            backgroundPrompted = true;
            // From Android 11 background location is granted on the settings page.
            boolean viaSettings = sdk >= 30;
            showConfirmDialog(R.string.background_title,
                    viaSettings ? R.string.background_message_settings : R.string.background_message,
                    viaSettings ? R.string.open_settings : R.string.allow,
                    () -> {
                        markPermissionAsked("android.permission.ACCESS_BACKGROUND_LOCATION");
                        // Whatever the answer, backgroundLocationLauncher continues with
                        // notifications, and dismissing the dialog does the same.
                        backgroundLocationLauncher.launch("android.permission.ACCESS_BACKGROUND_LOCATION");
                    },
                    this::requestNotificationPermission);
            return;
        }
        requestNotificationPermission();
    }

    public final void onLocationDenied() {
        // Records the refusal and queues a sync for it, then offers settings if the permission is
        // blocked and ends the flow.
        Analytics.queueEvent(this, "PermissionDenied", "Location permission refused", null, null);
        BackgroundRunner.enqueueSync(getApplicationContext(), null, false);
        showPermissionBlocked("android.permission.ACCESS_FINE_LOCATION");
        resetLocationPrompt();
    }

    public final void requestBatteryOptimizationExemption() {
        PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
        // Asks only while the app is still battery-optimized and the flag is unset. The flag is
        // set only on the positive button, so a dismissed dialog can appear again in a later flow.
        if (power != null && !power.isIgnoringBatteryOptimizations(getPackageName())
                && !trackingPrefs.prefs.getBoolean("batteryOptAsked", false)) {
            showConfirmDialog(R.string.battery_title, R.string.battery_message, R.string.allow,
                    () -> {
                        trackingPrefs.prefs.edit()
                                .putBoolean("batteryOptAsked", true).apply();
                        Intent request = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                                Uri.parse("package:" + getPackageName()));
                        // If the request screen cannot be opened, the flow continues at once with
                        // the GPS check.
                        if (!launchIntent(request, this::checkLocationEnabled)) {
                            checkLocationEnabled();
                        }
                    },
                    this::checkLocationEnabled);
            return;
        }
        checkLocationEnabled();
    }

    public final void checkLocationEnabled() {
        // Last step: with location services on, the flow ends here.
        if (AppUtils.isLocationEnabled(this)) {
            resetLocationPrompt();
            return;
        }
        showConfirmDialog(R.string.gps_off_title, R.string.gps_off_message, R.string.open_settings,
                () -> {
                    // Returning from the location settings, or failing to open them, ends the flow
                    // either way.
                    if (!launchIntent(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                            this::resetLocationPrompt)) {
                        resetLocationPrompt();
                    }
                },
                this::resetLocationPrompt);
    }

    public final void requestNotificationPermission() {
        // Notifications need a runtime permission only from API 33. Below that, when granted, or
        // when permanently denied, no dialog is shown and the flow moves on.
        if (Build.VERSION.SDK_INT >= 33
                && AppUtils.checkPermission(this, "android.permission.POST_NOTIFICATIONS")
                != PackageManager.PERMISSION_GRANTED
                && !isPermissionPermanentlyDenied("android.permission.POST_NOTIFICATIONS")) {
            showConfirmDialog(R.string.notifications_title, R.string.notifications_message, R.string.allow,
                    () -> {
                        markPermissionAsked("android.permission.POST_NOTIFICATIONS");
                        notificationLauncher.launch("android.permission.POST_NOTIFICATIONS");
                    },
                    this::requestBatteryOptimizationExemption);
        } else {
            requestBatteryOptimizationExemption();
        }
    }

    /**
     * Shows a confirmation dialog; exactly one of the two actions runs. When the activity
     * is going away, {@code onDismiss} runs at once.
     */
    public final void showConfirmDialog(int titleRes, int messageRes, int positiveRes,
            Runnable onPositive, Runnable onDismiss) {
        if (!isFinishing() && !isDestroyed()) {
            // Guards against more than one of the button and cancel callbacks running an action
            // for the same dialog.
            AtomicBoolean handled = new AtomicBoolean(false);
            new MaterialAlertDialogBuilder(this)
                    .setIcon(R.drawable.logo_mark)
                    .setTitle(getString(titleRes))
                    .setMessage(getString(messageRes))
                    .setPositiveButton(getString(positiveRes), (dialog, which) -> {
                        if (handled.compareAndSet(false, true)) onPositive.run();
                    })
                    .setNegativeButton(getString(R.string.not_now), (dialog, which) -> {
                        if (handled.compareAndSet(false, true)) onDismiss.run();
                    })
                    .setOnCancelListener(dialog -> {
                        // Back or an outside tap counts as "not now", so the flow still continues.
                        if (handled.compareAndSet(false, true)) onDismiss.run();
                    })
                    .create()
                    .show();
            return;
        }
        // While the activity is finishing or destroyed no dialog is shown, but onDismiss still
        // runs so the chain reaches its end.
        onDismiss.run();
    }

    /** Ends the current prompt sequence. */
    public final void resetLocationPrompt() {
        // Allows a new permission flow to start.
        locationPrompting = false;
        // Schedules an Analytics refresh when the flow ends.
        Analytics.scheduleRefresh();
    }
    // endregion

}
