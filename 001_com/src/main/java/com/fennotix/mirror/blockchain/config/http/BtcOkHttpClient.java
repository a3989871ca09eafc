/*
 * Sends authenticated JSON-RPC 2.0 calls to a Bitcoin node and maps each reply onto a BtcRespDTO
 * subclass, plus one plain GET to a block-explorer API for an address's unspent outputs. The
 * constructor wraps the caller's timeouts, ConnectionPool and interceptor, for example a retry
 * one, into a single OkHttpClient kept for the object's lifetime. Each doRequest builds the
 * request map, posts it with Basic credentials and reads the body once. It then throws
 * BusinessException on a missing body, a non-2xx status or a non-blank error field. The static
 * ObjectMapper is configured once, in the static block, and shared by all instances.
 */
package com.fennotix.mirror.blockchain.config.http;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Maps;
import com.fennotix.mirror.basic.common.code.CommonStatusCode;
import com.fennotix.mirror.basic.common.json.JSON;
import com.fennotix.mirror.basic.web.exception.BusinessException;
import com.fennotix.mirror.blockchain.btc.dto.BtcListAddressGroupingsRespDTO;
import com.fennotix.mirror.blockchain.btc.dto.BtcRespDTO;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressFBWarnings("NP_NULL_ON_SOME_PATH_FROM_RETURN_VALUE")
public class BtcOkHttpClient {

    private static final Logger log = LoggerFactory.getLogger(BtcOkHttpClient.class);

    private static final ObjectMapper om = new ObjectMapper();

    static {
        // Unknown JSON fields are skipped so replies may carry more fields than the DTOs declare,
        // and null fields are left out when serializing.
        om.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        om.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }

    private final OkHttpClient okHttpClient;

    private final String url;

    private final String username;

    private final String password;

    public BtcOkHttpClient(long connectTimeout,
                           long readTimeout,
                           ConnectionPool connectionPool,
                           Interceptor interceptor,
                           String url,
                           String username,
                           String password) {

         // Timeouts are taken in milliseconds. The pool comes from the caller, so its sizing and
         // reuse are decided outside this class.
         this.okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(readTimeout, TimeUnit.MILLISECONDS)
                .connectionPool(connectionPool)
                .addInterceptor(interceptor)
                .build();
        this.url = url;
        this.username = username;
        this.password = password;
    }

    public <T extends BtcRespDTO> T doRequest(String method, Class<T> clazz, Object... params) throws Exception {

        Map<String, Object> param = Maps.newHashMap();
        // The id is the current epoch milliseconds as a string, so two calls in the same
        // millisecond send equal ids.
        param.put("id", System.currentTimeMillis() + "");
        param.put("jsonrpc", "2.0");
        param.put("method", method);
        // With no varargs given, Java passes an empty array, so params is sent as []. Only an
        // explicit null array leaves the key out.
        if (params != null) {
            param.put("params", params);
        }

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), JSON.toJSON(param));
        // Basic auth encodes username:password as UTF-8 and then Base64; for example, user u and
        // password p give the header value Basic dTpw.
        String credentials = Base64.encodeBase64String((username + ":" + password).getBytes(Charset.forName("UTF-8")));

        Request request = new Request.Builder()
                .url(url)
                .addHeader("Authorization", "Basic " + credentials)
                .post(requestBody)
                .build();

        Response response = okHttpClient.newCall(request).execute();
        if (response == null || response.body() == null) {
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("接口异常"));
        }

        // The body stream can be consumed only once, so it is kept as a string for both logging
        // and parsing.
        String body = response.body().string();
        if (!response.isSuccessful()) {
            log.error("btc code:{} res:{}", response.code(), body);
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("接口异常"));
        }

        // clazz fixes the concrete result type; for example, BtcSignRawTransactionWithKeyRespDTO
        // yields a result of type BtcSignRawTransactionWithKeyDTO.
        T resp = om.readValue(body, clazz);
        String error = resp.getError();
        if (StringUtils.isBlank(error)) {
            return resp;
        }

        log.error("btc res:{}", body);
        throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("接口异常"));
    }

    /**
     * Same flow as the other doRequest, but failures log the method name and path is appended to
     * url by plain string concatenation, so any separating slash must come from one of the two.
     */
    public <T extends BtcRespDTO> T doRequest(String path, String method, Class<T> clazz, Object... params) throws Exception {

        Map<String, Object> param = Maps.newHashMap();
        param.put("id", System.currentTimeMillis() + "");
        param.put("jsonrpc", "2.0");
        param.put("method", method);
        if (params != null) {
            param.put("params", params);
        }

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), JSON.toJSON(param));
        String credentials = Base64.encodeBase64String((username + ":" + password).getBytes(Charset.forName("UTF-8")));

        Request request = new Request.Builder()
                .url(url + path)
                .addHeader("Authorization", "Basic " + credentials)
                .post(requestBody)
                .build();

        Response response = okHttpClient.newCall(request).execute();
        if (response == null || response.body() == null) {
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("接口异常"));
        }

        String body = response.body().string();
        if (!response.isSuccessful()) {
            log.error("btc:{} code:{} res:{}", method, response.code(), body);
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("接口异常"));
        }

        T resp = om.readValue(body, clazz);
        String error = resp.getError();
        if (StringUtils.isBlank(error)) {
            return resp;
        }

        log.error("btc:{} res:{}", method, body);
        throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("接口异常"));
    }

    /**
     * Calls an external block-explorer API fixed in the code rather than the node: no credentials
     * and no JSON-RPC envelope, just a GET by address.
     */
    public BtcListAddressGroupingsRespDTO getBtcUtxo(String address) throws Exception {

        Request request = new Request.Builder()
                .url("https://bitcoinblockexplorers.com/api/addrs/" + address + "/utxo")
                .get()
                .build();

        Response response = okHttpClient.newCall(request).execute();
        if (response == null || response.body() == null) {
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("接口异常"));
        }

        String body = response.body().string();
        if (!response.isSuccessful()) {
            log.error("btc code:{} res:{}", response.code(), body);
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("接口异常"));
        }

        // A 2xx reply is returned as parsed, with no error-field check as the RPC calls have.
        return om.readValue(body, BtcListAddressGroupingsRespDTO.class);
    }

}
