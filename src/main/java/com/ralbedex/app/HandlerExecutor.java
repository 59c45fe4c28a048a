package com.ralbedex.app;

import android.os.Handler;

import java.util.concurrent.Executor;

/** Executes tasks by posting them to a {@link Handler}. */
public final class HandlerExecutor implements Executor {
    public final Handler handler;

    public HandlerExecutor(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void execute(Runnable command) {
        // The task runs later on the handler's thread, even when called from that thread.
        handler.post(command);
    }
}
