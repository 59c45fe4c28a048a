package com.ralbedex.app;

import androidx.core.splashscreen.SplashScreenViewProvider;

/**
 * Hosts the splash screen's fade-out exit animation.
 */
public final class ListenerDispatcher {

    public final int mode;

    public ListenerDispatcher(int mode) {
        this.mode = mode;
    }

    /** Fades the provider's view out, then finishes it through {@link MultiActionRunnable}. */
    public static void fadeOut(SplashScreenViewProvider provider) {
        provider.getView().animate().alpha(0.0F).setDuration(220L)
            .withEndAction(new MultiActionRunnable(MultiActionRunnable.AFTER_FADE, provider)).start();
    }

}
