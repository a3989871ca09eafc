/*
 * Tests two retry interceptors by putting each ahead of a scripted last step in a real OkHttp
 * client, so no request leaves the process. The helper resets a shared attempt counter, runs one
 * call and returns its status. Each test then reads the counter to see how many attempts the
 * interceptor made. RetryInterceptor repeats both connection errors and error replies, while
 * BtcRetryInterceptor repeats only connection errors.
 */
package com.fennotix.mirror.blockchain.config.http;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.IOException;
import java.net.ConnectException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.junit.jupiter.api.Test;

/**
 * The retry interceptors in an OkHttp client whose next step answers each attempt in turn: 0 throws
 * a connection error, any other number is a reply with that status.
 */
class RetryInterceptorTest {

    /**
     * Counts the attempts that reach the scripted step during one call. Because call resets it
     * first, the value read after a call belongs to that call alone.
     */
    private final AtomicInteger attempts = new AtomicInteger();

    private int call(Interceptor retry, Integer... steps) throws IOException {
        attempts.set(0);
        List<Integer> answers = List.of(steps);
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(retry).addInterceptor(chain -> {
            // The index is clamped to the last step, so the final answer repeats for every further
            // attempt. With steps (500) and two retries, all three attempts reply 500.
            int step = answers.get(Math.min(attempts.getAndIncrement(), answers.size() - 1));
            if (step == 0) {
                throw new ConnectException("refused");
            }
            // The reply is built here and never passed on with chain.proceed, so the address used
            // below is never contacted.
            return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(step).message("")
                    .body(ResponseBody.create(null, "")).build();
        }).build();
        try (Response response = client.newCall(new Request.Builder().url("http://127.0.0.1:1/").build()).execute()) {
            return response.code();
        }
    }

    @Test
    void retryInterceptorRetriesFailuresAndErrorRepliesOfEachCall() throws IOException {
        RetryInterceptor retry = new RetryInterceptor(2);
        // a retry that succeeds ends the call
        assertThat(call(retry, 0, 200)).isEqualTo(200);
        // One failure and one retry make two attempts.
        assertThat(attempts).hasValue(2);
        assertThat(call(retry, 500, 500, 200)).isEqualTo(200);
        assertThat(call(retry, 500)).isEqualTo(500);
        // Two allowed retries make three attempts in all, and the last error reply is returned
        // rather than thrown.
        assertThat(attempts).hasValue(3);
        // each call has its own budget; when the last attempt fails, its error is thrown
        assertThatThrownBy(() -> call(retry, 0)).isInstanceOf(ConnectException.class);
        assertThat(attempts).hasValue(3);
        assertThatThrownBy(() -> call(retry, 500, 0)).isInstanceOf(ConnectException.class);
        assertThat(attempts).hasValue(3);
    }

    @Test
    void btcRetryInterceptorRetriesOnlyFailuresOfEachCall() throws IOException {
        BtcRetryInterceptor retry = new BtcRetryInterceptor(2);
        assertThat(call(retry, 0, 200)).isEqualTo(200);
        assertThat(attempts).hasValue(2);
        assertThat(call(retry, 500, 200)).isEqualTo(500);
        // The 500 reply is returned after a single attempt, even though a 200 was scripted next.
        assertThat(attempts).hasValue(1);
        assertThatThrownBy(() -> call(retry, 0)).isInstanceOf(ConnectException.class);
        assertThat(attempts).hasValue(3);
        assertThatThrownBy(() -> call(retry, 0)).isInstanceOf(ConnectException.class);
        assertThat(attempts).hasValue(3);
    }
}
