/*
 * Drives MainActivity.AppBridge file and print calls as the page would, then checks the intents,
 * cache files, MediaStore rows, download requests and print jobs that result. Bridge calls that
 * hand work to the UI thread are followed by idling the main looper. File work runs on
 * activity.executor, so runBackground waits for it before idling. Failures are observed through
 * the download_failed toast. The print shadow records the job name instead of printing.
 */
package com.ralbedex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.CookieManager;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import shortcuts.AppUtils;

/** Bridge file jobs: share text, share a file, save a file, link downloads, print page and HTML. */
@Config(shadows = BridgeFileTest.RecordingPrintManager.class)
public class BridgeFileTest extends AppTest {
    /** Records print jobs: Robolectric's PrintManager has no print service. */
    @Implements(PrintManager.class)
    public static class RecordingPrintManager {
        /**
         * Static so the test can read it after the shadow instance, which Robolectric creates, has
         * handled the call.
         */
        static String lastJob;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            lastJob = name;
            // Only the job name is checked, so no PrintJob is built.
            return null;
        }
    }

    /**
     * Base64 of "hello" without line breaks, the payload most tests expect to get back.
     */
    static final String HELLO = Base64.encodeToString("hello".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);

    static Intent chosen() {
        // getNextStartedActivity pops the started intent, so each call consumes one start; the
        // share intent is wrapped inside the chooser.
        Intent chooser = shadowOf((Application) app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    static void runBackground(MainActivity activity) throws Exception {
        // Waits up to 10 s for the executor to reach a no-op queued behind the file job, then runs
        // what the job posted back to the UI thread.
        activity.executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void shareSendsTextWithUrlAndSubject() {
        MainActivity activity = launch(null);
        MainActivity.AppBridge bridge = bridge(activity);
        bridge.share("Route", "See this", "https://app.example/r/1");
        shadowOf(Looper.getMainLooper()).idle();
        Intent send = chosen();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Text and URL are joined with a newline, and the title becomes the subject.
        assertEquals("See this\nhttps://app.example/r/1", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Route", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The URL is not appended a second time when the text already contains it.
        bridge.share("", "Open https://app.example/r/1 now", "https://app.example/r/1");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Open https://app.example/r/1 now", chosen().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareFileWritesCacheFileAndGrantsRead() throws Exception {
        MainActivity activity = launch(null);
        MainActivity.AppBridge bridge = bridge(activity);
        bridge.shareFile("data:text/plain;base64," + HELLO, "a/b:c.txt", "text/plain", "Notes", "From app");
        runBackground(activity);
        File file = new File(activity.getCacheDir(), "shared/a_b_c.txt");
        assertEquals("hello", Files.readString(file.toPath()));
        Intent send = chosen();
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // The stream is a content URI from the app's FileProvider authority, and the read grant
        // lets the receiving app open it.
        assertEquals("com.ralbedex.app.files", stream.getAuthority());
        assertEquals("text/plain", send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // "A" alone is rejected by the decoder, so the share fails and shows the download_failed
        // toast.
        bridge.shareFile("data:application/octet-stream;base64,A", "x.bin", "", "", "");
        runBackground(activity);
        assertEquals(app().getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveBase64StoresInDownloadsAndOffersOpen() throws Exception {
        MainActivity activity = launch(null);
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        // Robolectric's resolver sends writes for the first inserted Downloads row, id 1, into
        // this buffer, so written collects the saved bytes.
        resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1"), written);
        bridge(activity).saveBase64(HELLO, "Q1/Report.pdf", "application/pdf");
        runBackground(activity);
        ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("Q1_Report.pdf", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        // Saved files go to a RalbeDex folder under Downloads.
        assertEquals("Download/RalbeDex", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertArrayEquals("hello".getBytes(StandardCharsets.UTF_8), written.toByteArray());

        // Success shows a snackbar naming the cleaned file; its action must open a VIEW intent
        // with the saved MIME type.
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(activity.getString(R.string.file_saved, "Q1_Report.pdf"), text.getText().toString());
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        Intent view = shadowOf((Application) app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());

        // Undecodable data must fail before any MediaStore insert, so the insert count stays at 1.
        bridge(activity).saveBase64("A", "x.pdf", "application/pdf");
        runBackground(activity);
        assertEquals(1, resolver.getInsertStatements().size());
        assertEquals(app().getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
        // Reset so the next assertion sees the toast from saveFailed and not the earlier one.
        ShadowToast.reset();
        // saveFailed is the page's own failure report and shows the same toast.
        bridge(activity).saveFailed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app().getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadsGoToDownloadManagerOrThePage() {
        MainActivity activity = launch(null);
        DownloadStartListener listener = new DownloadStartListener(activity);
        // This cookie must be forwarded so the download manager fetches the file with the page's
        // session.
        CookieManager.getInstance().setCookie("https://app.example/files/r.pdf", "sid=42");
        listener.onDownloadStart("https://app.example/files/r.pdf", "UA/1", null, "application/pdf", 10);
        DownloadManager downloads = app().getSystemService(DownloadManager.class);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        assertEquals("https://app.example/files/r.pdf", shadowOf(request).getUri().toString());
        // The file name in the destination is taken from the last segment of the URL path.
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/RalbeDex/r.pdf"));
        // Headers are expected in order: the cookie first, then the user agent passed to
        // onDownloadStart.
        assertEquals("[Pair{Cookie sid=42}, Pair{User-Agent UA/1}]",
                shadowOf(request).getRequestHeaders().toString());
        assertEquals(app().getString(R.string.download_started), ShadowToast.getTextOfLatestToast());

        // A blob: URL is handed back to page script through evaluateJavascript, with the quoted
        // URL as the first argument.
        listener.onDownloadStart("blob:https://app.example/9", "UA/1", null, "text/csv", 3);
        assertTrue(shadowOf(activity.webView).getLastEvaluatedJavascript()
                .startsWith("window.__qtSaveUrl&&window.__qtSaveUrl("
                        + org.json.JSONObject.quote("blob:https://app.example/9") + ","));

        // Other schemes go neither to DownloadManager nor to the page; they open in another app
        // through ACTION_VIEW.
        listener.onDownloadStart("ftp://files.example/r.pdf", "UA/1", null, "application/pdf", 10);
        Intent view = shadowOf((Application) app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("ftp://files.example/r.pdf", view.getDataString());
    }

    @Test
    public void printPageAndHtmlPrintUnderSafeNames() {
        MainActivity activity = launch(null);
        MainActivity.AppBridge bridge = bridge(activity);
        bridge.printPage();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("SampleApp", RecordingPrintManager.lastJob);

        RecordingPrintManager.lastJob = null;
        bridge.printHtml("<p>Q1</p>", " Q1/Report: \"final\" ");
        shadowOf(Looper.getMainLooper()).idle();
        // The HTML is loaded into a separate printWebView with the app origin as base URL, so
        // relative links resolve against it.
        assertEquals("<p>Q1</p>", shadowOf(activity.printWebView).getLastLoadDataWithBaseURL().data);
        assertEquals("https://app.example/", shadowOf(activity.printWebView).getLastLoadDataWithBaseURL().baseUrl);
        // The load finish is triggered by hand; printing follows only after a delay, so lastJob is
        // still null until the looper has advanced 500 ms.
        shadowOf(activity.printWebView).getWebViewClient().onPageFinished(activity.printWebView, "about:blank");
        assertNull(RecordingPrintManager.lastJob);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        // The slash, colon and quotes become underscores, the inner space stays and the outer
        // spaces are trimmed.
        assertEquals("Q1_Report_ _final_", RecordingPrintManager.lastJob);
    }

    // ----- rules ----------------------------------------------------------------------------

    @Test
    public void decodeBase64TakesDataUrlsOrPlainAndRejectsOthers() {
        assertArrayEquals("hello".getBytes(StandardCharsets.UTF_8), AppUtils.decodeBase64(HELLO));
        assertArrayEquals("hello".getBytes(StandardCharsets.UTF_8),
                AppUtils.decodeBase64("data:application/octet-stream;base64," + HELLO));
        // A data URL whose payload the decoder rejects yields null rather than partial bytes.
        assertNull(AppUtils.decodeBase64("data:text/plain;base64,QUJD="));
        assertNull(AppUtils.decodeBase64("A"));
        assertNull(AppUtils.decodeBase64(null));
    }

    @Test
    public void sanitizeFileNameReplacesUnsafeCharacters() {
        // Each of the eight reserved characters becomes one underscore, and the extension's dot is
        // kept.
        assertEquals("a_b_c_d_e_f_g_h_i.txt", AppUtils.sanitizeFileName("a\\b/c:d*e?f\"g<h>i.txt"));
        assertEquals("download", AppUtils.sanitizeFileName("  "));
        assertEquals("download", AppUtils.sanitizeFileName(null));
    }
}
