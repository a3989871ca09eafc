package com.fennotix.mirror.basic.jub.concurrent.batch.batching.future;

import java.util.concurrent.Executor;
import java.util.concurrent.Future;

/**
 * Represents a future that settles to some value (or error).
 *
 * @param <V> The value type of the Future.
 */
public interface ApiFuture<V> extends Future<V> {

    /**
     * Adds a listener that will be executed either upon normal completion or in the event an
     * exception was thrown during processing.
     *
     * <p>The passed Listener should never throw.
     */
    void addListener(Runnable listener, Executor executor);
}
