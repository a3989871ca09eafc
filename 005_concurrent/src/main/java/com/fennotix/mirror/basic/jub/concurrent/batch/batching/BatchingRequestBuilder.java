package com.fennotix.mirror.basic.jub.concurrent.batch.batching;

/**
 * 批量请求构造
 */
public interface BatchingRequestBuilder<ElementT, RequestT> {

    /** 将一个原始请求添加至批量请求*/
    void add(ElementT elementT);

    /** 构造批量请求*/
    RequestT build();
}
