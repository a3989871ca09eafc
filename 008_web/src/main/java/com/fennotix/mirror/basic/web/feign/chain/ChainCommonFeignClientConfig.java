/*
 * Feign client configuration that reuses the common setup but swaps in ChainCallErrorDecoder for
 * error responses. It also wraps the standard Spring decoding chain in ChainFeignDecoder for
 * successful responses.
 */
package com.fennotix.mirror.basic.web.feign.chain;

import com.fennotix.mirror.basic.web.feign.CommonFeignClientConfig;

import feign.codec.Decoder;
import feign.codec.ErrorDecoder;

import org.springframework.cloud.openfeign.support.ResponseEntityDecoder;
import org.springframework.cloud.openfeign.support.SpringDecoder;
import org.springframework.context.annotation.Bean;

public class ChainCommonFeignClientConfig extends CommonFeignClientConfig {

    @Bean
    public ErrorDecoder errorDecoder() {
        return new ChainCallErrorDecoder();
    }

    @Bean
    @Override
    public Decoder feignDecoder() {
        // SpringDecoder is wrapped by ResponseEntityDecoder, and ChainFeignDecoder sits outermost,
        // so it sees each response before the Spring decoders do.
        return new ChainFeignDecoder(new ResponseEntityDecoder(new SpringDecoder(FACTORY)));
    }

}
