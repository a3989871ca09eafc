package com.fennotix.mirror.basic.jub.concurrent;

import com.fennotix.mirror.basic.log.handler.ErrorHandler;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** The application's ErrorHandler bean in the tests; keeps what it handled. */
public class RecordingErrorHandler extends ErrorHandler {

    public final BlockingQueue<Throwable> handled = new LinkedBlockingQueue<>();

    @Override
    public void handle(Throwable e) {
        handled.add(e);
        super.handle(e);
    }
}
