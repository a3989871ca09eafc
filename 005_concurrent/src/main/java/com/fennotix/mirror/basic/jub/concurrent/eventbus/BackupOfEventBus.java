/*
 * Asynchronous Guava event bus whose subscribers can be registered but never removed, plus a
 * factory for a fixed-size executor to run it on. The bus itself hands each post to whatever
 * executor it was built with, and the factory's pool queues work in an OfferWaitArrayBlockingQueue
 * of the given capacity.
 */
package com.fennotix.mirror.basic.jub.concurrent.eventbus;

import com.google.common.eventbus.AsyncEventBus;
import com.google.common.eventbus.SubscriberExceptionHandler;
import com.fennotix.mirror.basic.jub.concurrent.queue.OfferWaitArrayBlockingQueue;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 线程池队列满了，丢给eventBus线程处理
 * 线程池状态异常重启，任务直接丢失
 *
 * maybe use cache {@see IPostQueue}, backup unfinished tasks ,but can not support any other listener
 * 尽量使用{@code IPostQueue}
 */
public class BackupOfEventBus extends AsyncEventBus {

    /**
     * Core and maximum sizes are both corePoolSize, so the pool never grows past it and the zero
     * keep-alive has no extra idle threads to reap.
     */
    public static ExecutorService backupExecutor(int corePoolSize, int backupQueueCapacity,
                                                 ThreadFactory threadFactory) {
        return new ThreadPoolExecutor(
                corePoolSize,
                corePoolSize,
                0, TimeUnit.MILLISECONDS,
                // 备份队列 放不下直接跑
                new OfferWaitArrayBlockingQueue(backupQueueCapacity),
                threadFactory);
    }

    public BackupOfEventBus(String identifier, Executor executor) {
        super(identifier, executor);
    }

    @Deprecated
    public BackupOfEventBus(Executor executor, SubscriberExceptionHandler subscriberExceptionHandler) {
        super(executor, subscriberExceptionHandler);
    }

    /**
     * Post 消息不允许被拦截
     *
     * @param object object whose subscribers should be removed
     */
    @Override
    public void unregister(Object object) {
        // Throws for every object, registered or not, so each subscription lasts as long as the
        // bus.
        throw new UnsupportedOperationException("can not unregister listener now. contact admin if you need.");
    }
}
