/*
 * Stateless helpers the rest of the app calls. The permission and location checks feed the status
 * the page reads, and networkType classifies the active connection. decodeBase64 and
 * sanitizeFileName prepare payloads and names that come from the page. The remaining helpers set
 * up the window and shortcuts and create and post notifications. Posting goes through
 * postNotification, which skips the post when the user has turned notifications off and logs
 * instead of crashing when posting is refused.
 */
package shortcuts;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.location.LocationManagerCompat;

import com.ralbedex.app.MainActivity;
import com.ralbedex.app.R;
import com.ralbedex.app.SystemApiHelper;

import java.util.List;

/** Permission, location, file, window, shortcut and notification helpers shared by the app. */
public final class AppUtils {
    private AppUtils() {
    }

    // ----- permissions and location --------------------------------------------------------

    public static int checkPermission(Context ctx, String permission) {
        // Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED; callers compare against
        // GRANTED.
        return ContextCompat.checkSelfPermission(ctx, permission);
    }

    /** Foreground location: fine or approximate. */
    public static boolean isLocationGranted(Context ctx) {
        // Either grant is enough, so approximate-only access still counts as granted.
        return checkPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || checkPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /** Background location; before Android 10 foreground location includes it. */
    public static boolean hasBackgroundLocationPermission(Context ctx) {
        // Because of this branch, older devices never report "foreground" from
        // locationPermissionState.
        if (Build.VERSION.SDK_INT < 29) return isLocationGranted(ctx);
        return checkPermission(ctx, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /** "granted" with background access, "foreground" with foreground access only, else "denied". */
    public static String locationPermissionState(Context ctx) {
        // Checked from strongest to weakest: on API 30 with fine location but no background grant,
        // the result is "foreground".
        return hasBackgroundLocationPermission(ctx) ? "granted" : isLocationGranted(ctx) ? "foreground" : "denied";
    }

    /** Whether location services are on. */
    public static boolean isLocationEnabled(Context ctx) {
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        // A missing system service is treated as location off.
        return lm != null && LocationManagerCompat.isLocationEnabled(lm);
    }

    public static boolean isGpsEnabled(Context ctx) {
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        try {
            // Only the GPS provider is checked, so network-only location reports false; the catch
            // turns a provider lookup failure into false so building the status never throws.
            return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            return false;
        }
    }

    /** "wifi", "cellular", "ethernet", "other", or "none" without an active network. */
    public static String networkType(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetwork is null when offline; the ternaries carry that null through to the
        // single "none" check.
        Network network = cm == null ? null : cm.getActiveNetwork();
        NetworkCapabilities caps = network == null ? null : cm.getNetworkCapabilities(network);
        if (caps == null) return "none";
        // Order decides when a network reports several transports: one with both Wi-Fi and
        // cellular is reported as "wifi".
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "wifi";
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "cellular";
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return "ethernet";
        return "other";
    }

    // ----- files ---------------------------------------------------------------------------

    /** Decodes a data URL ("data:…;base64,…") or plain base64; null when it is not base64. */
    public static byte[] decodeBase64(String data) {
        if (data == null) return null;
        int comma = data.indexOf(',');
        // The prefix is cut only when the string starts with "data:"; "data:x;base64,PAYLOAD"
        // decodes just PAYLOAD, while a plain string containing a comma is decoded whole.
        String payload = data.startsWith("data:") && comma >= 0 ? data.substring(comma + 1) : data;
        try {
            // Base64.DEFAULT accepts line breaks; malformed input throws IllegalArgumentException,
            // which becomes null.
            return Base64.decode(payload, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Replaces \ / : * ? " < > | and control characters with "_"; a blank name becomes "download". */
    public static String sanitizeFileName(String name) {
        // Each reserved character becomes one underscore before trimming, so inner spaces stay: "
        // Q1/Report: \"final\" " becomes "Q1_Report_ _final_".
        String clean = name == null ? "" : name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        // A name of only spaces trims to empty and falls back to "download".
        return clean.isEmpty() ? "download" : clean;
    }

    // ----- window and shortcuts ------------------------------------------------------------

    /** Lets the content reach into display cutouts; the insets listener keeps it clear of them. */
    public static void initWindow(Activity activity) {
        // Cutout modes exist from API 28; older versions keep the default layout.
        if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
            // SHORT_EDGES lets content draw into cutouts on the short edges of the screen in both
            // orientations.
            attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            activity.getWindow().setAttributes(attributes);
        }
    }

    public static void publishShortcuts(Context ctx, List<ShortcutInfoCompat> shortcuts) {
        // setDynamicShortcuts replaces the whole dynamic set, so every call must pass all the
        // shortcuts to keep.
        ShortcutManagerCompat.setDynamicShortcuts(ctx, shortcuts);
    }

    // ----- notifications -------------------------------------------------------------------

    /** The quiet tracking channel and the alerts channel. */
    public static void createChannels(Context ctx) {
        // Notification channels exist only from API 26; earlier versions need none.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;
        NotificationChannel tracking = SystemApiHelper.createTrackingChannel(ctx.getString(R.string.channel_tracking));
        // Sound, vibration and badge are set before createNotificationChannel, because the app
        // cannot change a channel's behaviour after it has been created.
        SystemApiHelper.silenceChannel(tracking);
        SystemApiHelper.disableVibration(tracking);
        SystemApiHelper.hideBadge(tracking);
        NotificationChannel alerts = SystemApiHelper.createAlertsChannel(ctx.getString(R.string.channel_alerts));
        SystemApiHelper.enableVibration(alerts);
        // Creating an existing channel again only updates its name and description, so this can
        // run at every start.
        nm.createNotificationChannel(tracking);
        nm.createNotificationChannel(alerts);
    }

    public static void postNotification(Context ctx, int id, Notification notification) {
        try {
            NotificationManagerCompat manager = NotificationManagerCompat.from(ctx);
            // With notifications off the post is silently skipped; SecurityException covers
            // posting without the notification permission on newer Android.
            if (manager.areNotificationsEnabled()) manager.notify(id, notification);
        } catch (SecurityException e) {
            Log.w("RalbeDex", "Notification " + id + " not allowed", e);
        }
    }

    /** An alert that opens the app. */
    public static void postErrorNotification(Context ctx, int id, int titleRes, int textRes) {
        // The notification id doubles as the request code, keeping one PendingIntent per alert;
        // SINGLE_TOP reuses a MainActivity already on top, NEW_TASK allows ctx to be a
        // non-activity context, and FLAG_IMMUTABLE is required on API 31 and later.
        PendingIntent open = PendingIntent.getActivity(ctx, id, new Intent(ctx, MainActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String text = ctx.getString(textRes);
        // BigTextStyle shows the full text when expanded, where the content text alone is cut to
        // one line.
        Notification notification = new NotificationCompat.Builder(ctx, "alerts")
                .setSmallIcon(R.drawable.ic_stat_gps_off)
                .setColor(ContextCompat.getColor(ctx, R.color.brand_indigo))
                .setContentTitle(ctx.getString(titleRes))
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(open)
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_ERROR)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build();
        postNotification(ctx, id, notification);
    }

    public static void cancelNotification(Context ctx, int id) {
        NotificationManagerCompat.from(ctx).cancel(id);
    }

    /** Posts the service's notification again as its foreground notification. */
    public static void startForegroundCompat(Service service, int id, Notification notification) {
        try {
            // From API 29 a foreground service states its type, and the location type lets it keep
            // receiving location; 0 leaves the type unset on older versions.
            ServiceCompat.startForeground(service, id, notification,
                    Build.VERSION.SDK_INT >= 29 ? ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION : 0);
        } catch (Exception e) {
            // The system can refuse, for example when a start from the background is not allowed;
            // the failure is logged and the caller carries on.
            Log.w("RalbeDex", "startForeground refused", e);
        }
    }
}
