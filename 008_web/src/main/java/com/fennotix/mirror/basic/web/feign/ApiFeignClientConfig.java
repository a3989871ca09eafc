/*
 * Supplies Feign client beans that share one fixed set of converters and treat each reply body as
 * a BaseResponse envelope. The decoder reads the body as text and parses it as BaseResponse. If
 * the code is not OK, it throws BusinessException before Spring decoding runs.
 */
package com.fennotix.mirror.basic.web.feign;

import com.fennotix.mirror.basic.common.code.StatusCode;
import com.fennotix.mirror.basic.common.json.JSON;
import com.fennotix.mirror.basic.web.config.AbstractWebConfig;
import com.fennotix.mirror.basic.web.dto.response.BaseResponse;
import com.fennotix.mirror.basic.web.exception.BusinessException;

import feign.Logger;
import feign.Request;
import feign.Retryer;
import feign.codec.Decoder;
import feign.codec.Encoder;

import java.lang.reflect.Type;
import java.util.List;

import org.springframework.beans.factory.ObjectFactory;
import org.springframework.boot.autoconfigure.http.HttpMessageConverters;
import org.springframework.cloud.openfeign.support.ResponseEntityDecoder;
import org.springframework.cloud.openfeign.support.SpringDecoder;
import org.springframework.cloud.openfeign.support.SpringEncoder;
import org.springframework.context.annotation.Bean;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;

/**
 * <p>ApiFeignClientConfig</p>
 */
public class ApiFeignClientConfig {

    /**
     * settings
     */
    protected static final ObjectFactory<HttpMessageConverters> FACTORY;

    static {
        // Built once at class load from the shared web converters plus a form converter.
        List<HttpMessageConverter<?>> messageConverters = AbstractWebConfig.messageConverters();
        messageConverters.add(new FormHttpMessageConverter());
        // Passing false keeps Spring Boot from adding its default converters.
        HttpMessageConverters httpMessageConverters = new HttpMessageConverters(
                false, messageConverters);
        // Each decoder and encoder created here reads this same converter set through the factory.
        FACTORY = () -> httpMessageConverters;
    }

    @Bean
    public Decoder feignDecoder() {
        // ResponseEntityDecoder lets client methods return ResponseEntity, and ApiDecoder wraps it
        // so that validation runs first.
        return new ApiDecoder(new ResponseEntityDecoder(
                new SpringDecoder(FACTORY)));
    }

    @Bean
    public Encoder feignEncoder() {
        return new SpringEncoder(FACTORY);
    }

    @Bean
    public RequestParamObjectEncoder requestParamObjectEncoder() {
        return new RequestParamObjectEncoder();
    }

    @Bean
    public Request.Options options() {
        return new Request.Options(3000, 20000);
    }

    @Bean
    Retryer feignRetryer() {
        // A failed call is reported at once and never repeated.
        return Retryer.NEVER_RETRY;
    }

    @Bean
    public Logger.Level feignLoggerLevel() {
        return Logger.Level.BASIC;
    }

    private static class ApiDecoder extends StringDecoderDecorator {

        public ApiDecoder(Decoder decoder) {
            super(decoder);
        }

        @Override
        public void validate(String text, Type type) {

            // Only result_code and msg are read: for example, a non-OK result_code with msg "x"
            // becomes a BusinessException with that code and message.
            BaseResponse baseResponse = JSON.fromJSON(text, BaseResponse.class);
            if (!baseResponse.isSuccess()) {
                throw new BusinessException(new StatusCode(baseResponse.getCode(), baseResponse.getMessage()));
            }
        }
    }

}
