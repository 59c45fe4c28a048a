package com.ralbedex.app;

import androidx.core.splashscreen.SplashScreenViewProvider;

/**
 * Calls one method of the given target, chosen by {@code mode}; also hosts a
 * fade-out helper.
 */
public final class ListenerDispatcher {

    public final int mode;

    public ListenerDispatcher(int mode) {
        this.mode = mode;
    }

    /** Fades the provider's view out, then finishes it through {@link MultiActionRunnable}. */
    public static void fadeOut(SplashScreenViewProvider provider) {
        provider.getView().animate().alpha(0.0F).setDuration(220L)
            .withEndAction(new MultiActionRunnable(0, provider)).start();
    }

}
