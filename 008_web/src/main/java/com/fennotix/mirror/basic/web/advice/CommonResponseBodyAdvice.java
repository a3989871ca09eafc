/*
 * Post-processes every controller response body before it is written. supports accepts all bodies,
 * but only BaseResponse bodies are changed, and they are changed in place. Their message is
 * replaced with a localized text looked up by status code, and the elapsed time from the current
 * action log is filled in. The advice is registered only when the spring.messages.basename
 * property is set, and it does nothing when no bean named messageSource is available.
 */
package com.fennotix.mirror.basic.web.advice;

import com.fennotix.mirror.basic.common.code.StatusCode;
import com.fennotix.mirror.basic.common.context.SessionContext;
import com.fennotix.mirror.basic.log.ActionLog;
import com.fennotix.mirror.basic.log.ActionLoggerImpl;
import com.fennotix.mirror.basic.web.dto.response.BaseResponse;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.MessageSource;
import org.springframework.core.MethodParameter;
import org.springframework.core.annotation.Order;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;

/**
 * 统一处理响应体内容
 */
@Order(20)
@ConditionalOnProperty("spring.messages.basename")
@RestControllerAdvice
public class CommonResponseBodyAdvice implements ResponseBodyAdvice<Object> {

    private static final Logger log = LoggerFactory.getLogger(CommonResponseBodyAdvice.class);

    /**
     * Message key pattern: a response code of 1001 becomes the key code.1001.
     */
    private static final String I18N_STATUS_CODE = "code.%d";

    @Autowired(required = false)
    @Qualifier("messageSource")
    private MessageSource messageSource;

    @Override
    public Object beforeBodyWrite(Object body, MethodParameter returnType, MediaType selectedContentType,
                                  Class<? extends HttpMessageConverter<?>> selectedConverterType, ServerHttpRequest request,
                                  ServerHttpResponse response) {

        if (null == messageSource) {
            // 应用没有配置多语言，不需要进一步执行
            return body;
        }

        // 统一设置国际化返回信息
        if (body instanceof BaseResponse) {
            BaseResponse baseResponse = (BaseResponse) body;
            String code = String.format(I18N_STATUS_CODE, baseResponse.getCode());

            try {
                // The locale comes from the per-request SessionContext. The status code's own
                // message serves as the default, so a missing key leaves that text, and its args
                // fill placeholders in the localized pattern.
                Locale locale = SessionContext.getContext().getLocale();
                StatusCode statusCode = baseResponse.getStatusCode();
                // A response without a StatusCode returns immediately, so it also skips the
                // elapsed-time step below.
                if (null == statusCode) {
                    return body;
                }
                String message = messageSource.getMessage(code, statusCode.getArgs(), statusCode.getMessage(),
                        locale);
                baseResponse.setMessage(message);
            } catch (Exception e) {
                // Failures in the lookup or in context access are only logged, and the elapsed
                // time is still set.
                log.warn("format international message error for code: {}", code, e);
            }

            // 与日志模块交互，写入执行用时
            ActionLog actionLog = ActionLoggerImpl.get().currentActionLog();
            // With no current action log, the elapsed time stays unset.
            if (null != actionLog) {
                baseResponse.setElapsedTime(actionLog.getElapsedTime());
            }

            return body;
        }

        return body;

    }

    @Override
    public boolean supports(MethodParameter returnType, Class<? extends HttpMessageConverter<?>> converterType) {
        return true;
    }

}
