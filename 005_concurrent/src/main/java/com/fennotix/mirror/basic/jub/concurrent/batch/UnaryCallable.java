package com.fennotix.mirror.basic.jub.concurrent.batch;

import com.fennotix.mirror.basic.jub.concurrent.batch.batching.future.ApiFuture;

/**
 * 一元调用
 */
public interface UnaryCallable<Request, Response> {


    /**
     * 发起异步调用
     *
     * @param request 请求
     *
     * @return  异步响应
     */
    ApiFuture<Response> futureCall(Request request);
}
