package com.ralbedex.app;

import android.content.DialogInterface;

import java.util.concurrent.atomic.AtomicBoolean;

/** Dialog cancel listener that runs its action only if the shared flag was not yet set. */
public final class RunOnceCancelListener implements DialogInterface.OnCancelListener {
    public final AtomicBoolean once;
    public final Runnable action;

    public RunOnceCancelListener(AtomicBoolean once, Runnable action) {
        this.once = once;
        this.action = action;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The flag is shared with the dialog's click listeners, so a cancel and a button press
        // never both run the action.
        if (once.compareAndSet(false, true)) {
            action.run();
        }
    }
}
