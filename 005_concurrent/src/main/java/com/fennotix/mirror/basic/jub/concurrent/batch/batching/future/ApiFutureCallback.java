package com.fennotix.mirror.basic.jub.concurrent.batch.batching.future;

/** Completion callback for an ApiFuture. */
public interface ApiFutureCallback<V> {

    /**
     * Callback invoked when a task is completed succesfully.
     *
     * @param result result value of a Future
     */
    void onSuccess(V result);

    /**
     * Callback invoked when a task is completed with an error
     *
     * @param throwable error during processing
     */
    void onFailure(Throwable throwable);
}
