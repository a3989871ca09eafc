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

    public BtcRetryInterceptor(int maxRetryCount) {
        this.maxRetryCount = maxRetryCount;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        return retry(chain, 0);
    }

    /**
     * Retries only when proceed throws; a non-2xx reply is returned as is. count is how many
     * retries this call has made, so each call gets at most maxRetryCount of them; when the last
     * attempt throws, its exception is thrown.
     */
    public Response retry(Chain chain, int count) throws IOException {
        Response response = null;
        Request request = chain.request();
        try {
            response = chain.proceed(request);
        } catch (Exception e) {
            log.info("retry", e);
            if (count >= maxRetryCount) {
                throw e;
            }
            response = retry(chain, count + 1);
        }
        return response;
    }
}
