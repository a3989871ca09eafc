/*
 * Sets up the Feign side when FeignClient is on the classpath and basic.springcloud.feign.enabled
 * is true or unset. It registers a context interceptor named after this application. It builds the
 * contract from a fixed list of parameter processors plus the Feign conversion service.
 */
package com.fennotix.mirror.basic.web.feign;

import com.fennotix.mirror.basic.web.feign.contract.CommonSpringMvcContract;
import com.fennotix.mirror.basic.web.feign.interceptor.FeignContextInterceptor;

import feign.Contract;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cloud.openfeign.AnnotatedParameterProcessor;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.cloud.openfeign.annotation.PathVariableParameterProcessor;
import org.springframework.cloud.openfeign.annotation.RequestHeaderParameterProcessor;
import org.springframework.cloud.openfeign.annotation.RequestParamParameterProcessor;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.convert.ConversionService;

/**
 * <p>FeignConfiguration</p>
 */
@Configuration
@ConditionalOnClass(FeignClient.class)
@ConditionalOnProperty(value = "basic.springcloud.feign.enabled", havingValue = "true", matchIfMissing = true)
public class FeignConfiguration {

    /**
     * Falls back to "unknown" when spring.application.name is not set.
     */
    @Value("${spring.application.name:unknown}")
    private String applicationName;

    /**
     * @return 拦截器
     */
    @Bean
    public FeignContextInterceptor feignContextInterceptor() {
        return new FeignContextInterceptor(applicationName);
    }

    /**
     * @return 参数处理器列表
     */
    @Bean
    public List<AnnotatedParameterProcessor> annotatedArgumentsProcessors() {
        // Builds a fresh list of four processors: Spring's path variable, request param and
        // request header handlers, then RequestParamObjectProcessor.
        List<AnnotatedParameterProcessor> annotatedArgumentResolvers = new ArrayList<>();
        annotatedArgumentResolvers.add(new PathVariableParameterProcessor());
        annotatedArgumentResolvers.add(new RequestParamParameterProcessor());
        annotatedArgumentResolvers.add(new RequestHeaderParameterProcessor());
        annotatedArgumentResolvers.add(new RequestParamObjectProcessor());
        return annotatedArgumentResolvers;
    }

    /**
     * @return contract
     */
    @Bean
    public Contract feignContract(ConversionService feignConversionService) {
        // In a proxied Configuration class, this call returns the registered processor bean rather
        // than building a second list.
        return new CommonSpringMvcContract(annotatedArgumentsProcessors(), feignConversionService);
    }

}
