/*
 * Runs its action at most once across all listeners sharing the same AtomicBoolean. This lets a
 * dialog's buttons and its cancel listener share one flag, so only the first of them acts.
 */
package com.ralbedex.app;

import android.content.DialogInterface;

import java.util.concurrent.atomic.AtomicBoolean;

/** Dialog button listener that runs its action only if the shared flag was not yet set. */
public final class RunOnceClickListener implements DialogInterface.OnClickListener {
    private static final int DISPATCH_RESULT = 0;
    private static final int DISPATCH_DECISION = 1;

    public final int kind;
    public final AtomicBoolean once;
    public final Runnable action;

    public RunOnceClickListener(AtomicBoolean once, Runnable action, int kind) {
        this.kind = kind;
        this.once = once;
        this.action = action;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Both kinds behave the same: compareAndSet lets the first click win and turns later ones
        // into no-ops.
        switch (kind) {
            case DISPATCH_RESULT:
                if (once.compareAndSet(false, true)) {
                    action.run();
                }
                break;
            default: // DISPATCH_DECISION
                if (once.compareAndSet(false, true)) {
                    action.run();
                }
                break;
        }
    }
}
