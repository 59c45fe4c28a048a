/*
 * Static one-line wrappers that each apply a single platform setting: configuration color mode,
 * font variation, autofill importance, notification channel creation and tuning, WebView renderer
 * priority and canvas clip-out. The channel IDs come from TrackingService constants, so these
 * channels match the ones its notifications are posted to.
 */
package com.ralbedex.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.text.TextPaint;
import android.view.View;
import android.webkit.WebView;

import com.google.android.material.textfield.TextInputLayout;

public abstract class SystemApiHelper {

    public static void setColorMode(Configuration config, int colorMode) {
        config.colorMode = colorMode;
    }

    public static void setFontVariation(TextPaint paint, String variation) {
        paint.setFontVariationSettings(variation);
    }

    public static void setImportantForAutofill(TextInputLayout layout) {
        layout.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
    }

    public static NotificationChannel createTrackingChannel(String name) {
        // Low importance makes the channel make no sound, which suits the ongoing tracking notice.
        return new NotificationChannel(TrackingService.CHANNEL_TRACKING, name, NotificationManager.IMPORTANCE_LOW);
    }

    public static NotificationChannel createAlertsChannel(String name) {
        // High importance lets notices on this channel, such as the GPS-off alert, make noise and
        // pop up.
        return new NotificationChannel(TrackingService.CHANNEL_ALERTS, name, NotificationManager.IMPORTANCE_HIGH);
    }

    public static void setRendererPriority(WebView webView) {
        // Passing false means the important priority is not waived while the WebView is hidden.
        webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);
    }

    public static void noOp() {
        return;
    }

    public static void disableVibration(NotificationChannel channel) {
        channel.enableVibration(false);
    }

    public static void hideBadge(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    public static void silenceChannel(NotificationChannel channel) {
        // A null sound with null attributes makes the channel silent.
        channel.setSound(null, null);
    }

    public static void enableVibration(NotificationChannel channel) {
        channel.enableVibration(true);
    }

    public static void clipOutRect(Canvas canvas, RectF rect) {
        // Removes the rectangle from the canvas's current clip, so later drawing skips that area.
        canvas.clipOutRect(rect);
    }

}
