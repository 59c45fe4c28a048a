package com.ralbedex.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

/** Opens a URI in a viewer app, or offers to share it when none is found. */
public final class ViewIntentClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final Uri uri;
    public final String mimeType;

    public ViewIntentClickListener(MainActivity activity, Uri uri, String mimeType) {
        this.activity = activity;
        this.uri = uri;
        this.mimeType = mimeType;
    }

    @Override
    public void onClick(View v) {
        Intent view = new Intent(Intent.ACTION_VIEW);
        String type = (mimeType != null && !mimeType.isEmpty()) ? mimeType : "*/*";

        view.setDataAndType(uri, type);
        // The read grant lets the receiving app open a content URI.
        view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(view);
            return;
        } catch (ActivityNotFoundException ignored) {
            // no app registered for the mime — fall through to a share chooser
        }

        // If no viewer exists, a share chooser with the same URI, type and read grant is offered
        // instead.
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType((mimeType != null && !mimeType.isEmpty()) ? mimeType : "*/*");
        send.putExtra(Intent.EXTRA_STREAM, uri);
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(send, activity.getString(R.string.share)));
    }
}
