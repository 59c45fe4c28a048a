/*
 * Shares or saves a file and reports the outcome, running as one of three kinds chosen by the kind
 * field. Kind 0 forwards its strings to the bridge's share task. Kind 1 decodes Base64 data and
 * writes it to Downloads, through MediaStore on API 29 and above or into the app's external files
 * directory below that. It then posts a kind 2 instance to the UI thread. Kind 2 shows a failure
 * toast or a snackbar with an Open action for the saved Uri.
 */
package com.ralbedex.app;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import shortcuts.AppUtils;

public final class FileSaveRunnable implements Runnable {
    /**
     * 0 shares through the bridge, 1 saves a file, and any other value reports a save result.
     */
    public final int kind;
    /**
     * An AppBridge for kind 0 and the MainActivity for every other kind; run casts it accordingly.
     */
    public final Object target;
    /**
     * This holds a MIME type String for kinds 0 and 1 and the saved Uri for kind 2.
     */
    public final Object content;
    /**
     * Base64 data for kind 1, the requested file name for the result kind, and the first share
     * argument for kind 0.
     */
    public final String payload;
    /**
     * The requested file name for kind 1 and the MIME type for the result kind, which is passed on
     * to the Open action.
     */
    public final String extra;

    /**
     * Builds the result-reporting instance; kind 1 creates one with a null savedUri whenever
     * saving fails.
     */
    public FileSaveRunnable(MainActivity activity, Uri savedUri, String fileName, String mimeType) {
        this.kind = 2;
        this.target = activity;
        this.content = savedUri;
        this.payload = fileName;
        this.extra = mimeType;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ((MainActivity.AppBridge) target).shareTask(payload, extra, (String) content);
                return;
            case 1: {
                // Decodes the data and stores it under Downloads, then reports the result on the UI thread.
                MainActivity activity = (MainActivity) target;
                String mimeType = (String) content;
                // A null result from decoding skips the write, leaving savedUri null so that the
                // failure toast is shown.
                byte[] bytes = AppUtils.decodeBase64(payload);
                Uri savedUri = null;
                if (bytes != null) {
                    String fileName = AppUtils.sanitizeFileName(extra);
                    try {
                        String type;
                        // An empty MIME type is treated the same as null.
                        if (mimeType != null && !mimeType.isEmpty()) {
                            type = mimeType;
                        } else {
                            type = "application/octet-stream";
                        }
                        if (Build.VERSION.SDK_INT >= 29) {
                            ContentResolver resolver = activity.getContentResolver();
                            ContentValues values = new ContentValues();
                            values.put("_display_name", fileName);
                            values.put("mime_type", type);
                            values.put("relative_path", Environment.DIRECTORY_DOWNLOADS + "/RalbeDex");
                            // is_pending 1 keeps the entry hidden from other apps until the bytes
                            // are written; it is cleared only after a successful write.
                            values.put("is_pending", 1);
                            Uri inserted = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                            if (inserted != null) {
                                boolean written = false;
                                // If the resolver returns no stream, written stays false, the row
                                // is left pending and savedUri remains null.
                                try (OutputStream stream = resolver.openOutputStream(inserted)) {
                                    if (stream != null) {
                                        stream.write(bytes);
                                        written = true;
                                    }
                                }
                                if (written) {
                                    values.clear();
                                    values.put("is_pending", 0);
                                    resolver.update(inserted, values, null, null);
                                    savedUri = inserted;
                                }
                            }
                        } else {
                            // Below API 29 the file goes into the app-specific Downloads
                            // directory, created if missing; a null directory leaves savedUri
                            // null.
                            File downloadsDir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                            if (downloadsDir != null && (downloadsDir.exists() || downloadsDir.mkdirs())) {
                                File file = new File(downloadsDir, fileName);
                                try (FileOutputStream stream = new FileOutputStream(file)) {
                                    stream.write(bytes);
                                }
                                // FileProvider builds a content Uri using the package name plus
                                // .files as authority, so the Open action gets a content Uri
                                // rather than a file path.
                                savedUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".files", file);
                            }
                        }
                    } catch (Exception e) {
                        // Any failure in inserting, opening or writing is logged here and leaves
                        // savedUri null.
                        Log.e("RalbeDex", "Could not save " + fileName, e);
                    }
                }
                // Posted whether or not saving worked; it carries the unsanitized name, which the
                // result step sanitizes again for display.
                activity.runOnUiThread(new FileSaveRunnable(activity, savedUri, extra, mimeType));
                return;
            }
            default: {
                MainActivity activity = (MainActivity) target;
                Uri savedUri = (Uri) content;
                // A null Uri means decoding, inserting, opening or writing failed.
                if (savedUri == null) {
                    activity.showToast(R.string.download_failed);
                } else {
                    Snackbar bar = Snackbar.make(activity.mainView, activity.getString(R.string.file_saved,
                            AppUtils.sanitizeFileName(payload)), Snackbar.LENGTH_LONG);
                    // The Open action hands the Uri and the MIME type to ViewIntentClickListener.
                    bar.setAction(activity.getString(R.string.open), new ViewIntentClickListener(activity, savedUri, extra));
                    bar.show();
                }
                return;
            }
        }
    }

    /**
     * General constructor used for kinds 0 and 1; content here is a String, the MIME type.
     */
    public FileSaveRunnable(Object target, String payload, String extra, String content, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.extra = extra;
        this.content = content;
    }
}
