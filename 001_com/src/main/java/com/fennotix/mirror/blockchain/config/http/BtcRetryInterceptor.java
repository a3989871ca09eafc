package com.fennotix.mirror.blockchain.config.http;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * btc okHttp重试
 **/
public class BtcRetryInterceptor implements Interceptor {

    private static final Logger log = LoggerFactory.getLogger(BtcRetryInterceptor.class);

    /**
     * 最大重试次数
     */
    public int maxRetryCount;

    /**
     * 已重试次数
     */
    private int count = 0;

    /**
     * count starts at zero once per instance and is never reset, so maxRetryCount bounds retries
     * across all calls through this interceptor, not per call.
     */
    public BtcRetryInterceptor(int maxRetryCount) {
        this.maxRetryCount = maxRetryCount;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = retry(chain);
        return response;
    }

    /**
     * Retries only when proceed throws; a non-2xx reply is returned as is. If every attempt
     * throws, null is returned.
     */
    public Response retry(Chain chain) {
        Response response = null;
        Request request = chain.request();
        try {
            response = chain.proceed(request);
        } catch (Exception e) {
            log.info("retry", e);
            while (count < maxRetryCount) {
                count++;
                if (response != null) {
                    response.close();
                }
                response = retry(chain);
            }
        }
        return response;
    }
}
