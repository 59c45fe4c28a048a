package com.ralbedex.app;

import java.util.concurrent.ThreadFactory;

/** Creates the named upload threads, one below normal priority. */
public final class UploadThreadFactory implements ThreadFactory {
    @Override
    public Thread newThread(Runnable r) {
        Thread thread = new Thread(r, "waypoint-upload");
        // Priority 4, one below normal, so uploads yield to normal threads.
        thread.setPriority(Thread.NORM_PRIORITY - 1);
        return thread;
    }
}
