/*
 * Provides the same Feign client beans as ApiFeignClientConfig, but its decoder does no envelope
 * check. Replies go straight through ResponseEntityDecoder and SpringDecoder, so a failed
 * result_code reaches the caller as ordinary data. Converters, timeouts, no-retry and logging
 * match.
 */
package com.fennotix.mirror.basic.web.feign;

import com.fennotix.mirror.basic.web.config.AbstractWebConfig;

import feign.Logger;
import feign.Request;
import feign.Retryer;
import feign.codec.Decoder;
import feign.codec.Encoder;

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
 * <p>CommonFeignClientConfig</p>
 */
public class CommonFeignClientConfig {

    /**
     * settings
     */
    protected static final ObjectFactory<HttpMessageConverters> FACTORY;

    static {
        List<HttpMessageConverter<?>> messageConverters = AbstractWebConfig.messageConverters();
        // The form converter lets clients send form-urlencoded and multipart bodies, and false
        // adds no Spring Boot defaults.
        messageConverters.add(new FormHttpMessageConverter());
        HttpMessageConverters httpMessageConverters = new HttpMessageConverters(
                false, messageConverters);
        FACTORY = () -> httpMessageConverters;
    }

    @Bean
    public Decoder feignDecoder() {
        return new ResponseEntityDecoder(new SpringDecoder(FACTORY));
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
        // Sets a connect timeout of 3000 ms and a read timeout of 20000 ms.
        return new Request.Options(3000, 20000);
    }

    @Bean
    Retryer feignRetryer() {
        return Retryer.NEVER_RETRY;
    }

    @Bean
    public Logger.Level feignLoggerLevel() {
        // BASIC logs the request method and URL plus the response status and the time taken.
        return Logger.Level.BASIC;
    }
}
