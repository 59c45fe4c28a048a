package com.ralbedex.app;

/**
 * Calls one method of the given target, chosen by {@code mode}; also hosts a
 * fade-out helper.
 */
public final class ListenerDispatcher implements m1.l_2, p2.a0_2 {

    public final int mode;

    public ListenerDispatcher(int mode) {
        this.mode = mode;
    }

    /** Fades the provider's view out, then finishes it through {@link MultiActionRunnable}. */
    public static void fadeOut(a0.b_2 provider) {
        ((a1.a_2) provider.b).z().animate().alpha(0.0F).setDuration(220L)
            .withEndAction(new MultiActionRunnable(0, provider)).start();
    }

    @Override
    public void a(m1.k_2 target, m1.m_2 event) {
        // Mode 0 and values above 4 reach the default branch.
        switch (mode) {
            case 1: target.e(event); break;
            case 2: target.f(event); break;
            case 3: target.d(event); break;
            case 4: target.a(); break;
            default: target.c(); break;
        }
    }

}
