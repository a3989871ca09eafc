package com.fennotix.mirror.basic.web.config;

import com.fennotix.mirror.basic.common.context.SessionContext;
import com.fennotix.mirror.basic.common.json.ObjectMapperBuilder;
import com.fennotix.mirror.basic.log.LogHelper;
import com.fennotix.mirror.basic.log.LogLevelEnum;
import com.fennotix.mirror.basic.log.handler.ErrorHandler;
import com.fennotix.mirror.basic.web.exception.handler.WebErrorHandler;
import com.fennotix.mirror.basic.web.exception.resolver.ExceptionTrackingHandlerResolver;
import com.fennotix.mirror.basic.web.interceptor.SessionContextInterceptor;
import com.fennotix.mirror.basic.web.resolver.RequestParameterObjectArgumentResolver;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.annotation.Bean;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * web项目配置, 应用继承此类 (as a @Configuration); SessionContextInterceptor comes from the application's scan of com.fennotix.mirror
 */
public abstract class AbstractWebConfig implements WebMvcConfigurer {

    @Resource
    private SessionContextInterceptor sessionContextInterceptor;

    /**
     * A fresh list on each call, since callers add to it.
     */
    public static List<HttpMessageConverter<?>> messageConverters() {
        List<HttpMessageConverter<?>> converters = new ArrayList<>();
        converters.add(new MappingJackson2HttpMessageConverter(ObjectMapperBuilder.defaultObjectMapper().get()));
        return converters;
    }

    /**
     * Takes the place of Spring Boot's JSON converter, so MVC writes and reads with the shared ObjectMapper.
     */
    @Bean
    public MappingJackson2HttpMessageConverter mappingJackson2HttpMessageConverter() {
        return new MappingJackson2HttpMessageConverter(ObjectMapperBuilder.defaultObjectMapper().get());
    }

    @Bean
    public ErrorHandler errorHandler() {
        return new WebErrorHandler();
    }

    /**
     * The DispatcherServlet picks up every HandlerExceptionResolver bean, so this one is not added again.
     */
    @Bean
    public ExceptionTrackingHandlerResolver exceptionTrackingHandlerResolver() {
        return new ExceptionTrackingHandlerResolver();
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // The action log opens first and closes last, around the session context.
        registry.addInterceptor(new ActionLogInterceptor());
        registry.addInterceptor(sessionContextInterceptor);
    }

    @Override
    public void addArgumentResolvers(List<HandlerMethodArgumentResolver> resolvers) {
        resolvers.add(new RequestParameterObjectArgumentResolver(messageConverters()));
    }

    /**
     * One action log per handled request, e.g. Web-OrderController-create.
     */
    private static class ActionLogInterceptor implements HandlerInterceptor {

        @Override
        public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
            if (handler instanceof HandlerMethod) {
                HandlerMethod handlerMethod = (HandlerMethod) handler;
                LogHelper.initLog(LogLevelEnum.ALL, UUID.randomUUID().toString(), request.getRemoteAddr(), "Web",
                        "Web-" + handlerMethod.getBeanType().getSimpleName() + "-" + handlerMethod.getMethod().getName());
            }
            return true;
        }

        @Override
        public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
            if (handler instanceof HandlerMethod) {
                LogHelper.endLog(LogLevelEnum.ALL);
                // SessionContextInterceptor's own afterCompletion is skipped when its preHandle refuses the request.
                SessionContext.clean();
            }
        }
    }
}
