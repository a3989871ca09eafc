package com.fennotix.mirror.blockchain.config.http;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RetryInterceptor implements Interceptor {

    private static final Logger log = LoggerFactory.getLogger(RetryInterceptor.class);

    /**
     * 最大重试次数
     */
    public int maxRetryCount;

    /**
     * 已重试次数
     */
    private int count = 0;

    public RetryInterceptor(int maxRetryCount) {
        this.maxRetryCount = maxRetryCount;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = retry(chain);
        return response;
    }

    /**
     * Retries both on an exception and on a non-2xx reply, closing the failed response first so
     * its connection is released. count is shared by all calls through this instance and never
     * reset.
     */
    public Response retry(Chain chain) {
        Response response = null;
        Request request = chain.request();
        try {
            response = chain.proceed(request);
            // Each recursive retry may loop again, but all loops share count. Extra attempts
            // therefore total at most maxRetryCount.
            while (!response.isSuccessful() && count < maxRetryCount) {
                count++;
                response.close();
                response = retry(chain);
            }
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
