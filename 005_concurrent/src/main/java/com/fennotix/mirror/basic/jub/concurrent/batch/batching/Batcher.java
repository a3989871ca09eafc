package com.fennotix.mirror.basic.jub.concurrent.batch.batching;

import com.fennotix.mirror.basic.jub.concurrent.batch.batching.future.ApiFuture;

/**
 * 批量收集元素并发送的处理器
 */
public interface Batcher<ElementT, ElementResultT> extends AutoCloseable {

    /**
     * 添加元素，返回该元素对应的 {@link ApiFuture} 响应
     */
    ApiFuture<ElementResultT> add(ElementT elementT);

    /**
     * 将此Batcher中的元素刷新为一个或多个批处理请求。
     */
    void flush() throws InterruptedException;

    /**
     * 关闭 Batcher
     */
    @Override
    void close() throws InterruptedException;

    /**
     * 立即关闭 Batcher
     */
    void closeNow();
}
