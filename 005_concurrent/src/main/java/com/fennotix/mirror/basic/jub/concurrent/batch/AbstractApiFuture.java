package com.fennotix.mirror.basic.jub.concurrent.batch;

import com.fennotix.mirror.basic.jub.concurrent.batch.batching.future.ApiFuture;
import com.google.common.util.concurrent.AbstractFuture;

/**
 * Base of the futures completed from outside. Guava's AbstractFuture keeps the state: the first
 * of the protected set, setException or cancel wins, get waits for it, and each listener runs once
 * on completion through its executor (at once if the future is already done).
 */
public abstract class AbstractApiFuture<V> extends AbstractFuture<V> implements ApiFuture<V> {
}
