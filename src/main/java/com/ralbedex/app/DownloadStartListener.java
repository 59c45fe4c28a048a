/*
 * Receives each WebView download request and sends it one of two ways. Blob and data URLs go back
 * into the page as a script call. Every other URL becomes a DownloadManager request that carries
 * the WebView's cookies and user agent and shows a completion notification. If building or
 * enqueuing that request throws, the URL goes to MainActivity.openExternal instead.
 */
package com.ralbedex.app;

import android.app.DownloadManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;

import org.json.JSONObject;

/**
 * Starts WebView downloads through the system download manager, or hands
 * blob:/data: URLs back to the page.
 */
public final class DownloadStartListener implements DownloadListener {
    public final MainActivity activity;

    public DownloadStartListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDownloadStart(String rawUrl, String userAgent, String contentDisposition,
                                String mimeType, long contentLength) {
        // The name is guessed once, before the branch, so the page hook and the download title
        // both use the same value.
        String fileName = URLUtil.guessFileName(rawUrl, contentDisposition, mimeType);
        // blob:/data: URLs go to the page's own save hook
        if (rawUrl.startsWith("blob:") || rawUrl.startsWith("data:")) {
            // JSONObject.quote turns each argument into a quoted, escaped JavaScript string
            // literal, so quotes in a URL or file name cannot break the script. A null MIME type
            // becomes an empty string. The leading && check makes the call a no-op when the page
            // defines no hook.
            String js = "window.__qtSaveUrl&&window.__qtSaveUrl("
                + JSONObject.quote(rawUrl) + "," + JSONObject.quote(fileName)
                + "," + JSONObject.quote(mimeType == null ? "" : mimeType) + ");";
            activity.webView.evaluateJavascript(js, null);
            return;
        }
        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(rawUrl));
            request.setMimeType(mimeType);
            // carry the session so auth-gated downloads succeed
            String cookies = CookieManager.getInstance().getCookie(rawUrl);
            if (cookies != null) request.addRequestHeader("Cookie", cookies);
            request.addRequestHeader("User-Agent", userAgent);
            request.setTitle(fileName);
            request.setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // From Q on, files go to the public Downloads/RalbeDex folder; before, to the app's
            // own external files.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                request.setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS, "RalbeDex/" + fileName);
            } else {
                request.setDestinationInExternalFilesDir(activity,
                    Environment.DIRECTORY_DOWNLOADS, fileName);
            }
            DownloadManager dm = activity.getSystemService(DownloadManager.class);
            // If the DownloadManager service is unavailable, nothing is enqueued and no toast
            // appears.
            if (dm != null) {
                dm.enqueue(request);
                activity.showToast(R.string.download_started);
            }
        } catch (Exception e) {
            // Any exception from building or enqueuing the request ends here. This includes the
            // IllegalArgumentException that DownloadManager.Request throws for non-HTTP schemes.
            // The URL is then handed to an external app.
            Log.w("Waypoint", "Download failed", e);
            activity.openExternal(Uri.parse(rawUrl));
        }
    }
}
