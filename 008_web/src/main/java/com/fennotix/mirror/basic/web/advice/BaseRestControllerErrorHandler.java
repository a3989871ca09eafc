/*
 * Turns exceptions raised while handling requests into BaseResponse failure bodies. Each one is
 * sent with HTTP status 200, so the outcome is read from the body's status code. Spring routes
 * each exception to the handler for its most specific type, and the Exception handler takes the
 * rest. Most handlers log the throwable and pass it, with the request, to the notification hook
 * held by the ExceptionSettings singleton. Feign decode errors are unwrapped so that a remote
 * BusinessException's own code reaches the client.
 */
package com.fennotix.mirror.basic.web.advice;

import com.fennotix.mirror.basic.common.code.CommonStatusCode;
import com.fennotix.mirror.basic.web.dto.response.BaseResponse;
import com.fennotix.mirror.basic.web.exception.BusinessException;
import com.fennotix.mirror.basic.web.exception.PermissionDeniedException;
import com.fennotix.mirror.basic.web.exception.UnauthorizedException;
import com.fennotix.mirror.basic.web.exception.setting.ExceptionBusinessEntity;
import com.fennotix.mirror.basic.web.exception.setting.ExceptionSettings;

import feign.codec.DecodeException;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.http.HttpStatus;
import org.springframework.util.AntPathMatcher;
import org.springframework.validation.BindException;
import org.springframework.validation.BindingResult;
import org.springframework.validation.ObjectError;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * 异常统一处理
 */
public class BaseRestControllerErrorHandler {

    private final Logger logger = LoggerFactory.getLogger(BaseRestControllerErrorHandler.class);

    @Autowired
    protected MessageSource messageSource;

    /**
     * Fallback for any other exception. It looks exactly two causes deep: when the cause is a
     * DecodeException whose own cause is a BusinessException, that error code is returned. Any
     * other chain gives COMMON_ERROR.
     */
    @ExceptionHandler(Exception.class)
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public BaseResponse error(HttpServletRequest request, Throwable e) {
        log(e);
        warnForException(request, e);

        //远程调用，需要对返回结果进行还原，get 此 feign exception message
        if (e.getCause() instanceof DecodeException && e.getCause().getCause() instanceof BusinessException) {
            BusinessException businessException = (BusinessException) e.getCause().getCause();
            return BaseResponse.fail(businessException.getErrorCode());
        }

        return BaseResponse.fail(CommonStatusCode.COMMON_ERROR);
    }

    /**
     * 处理服务调用时发生的异常
     *
     * @param e 异常
     * @return 基本应答
     */
    @ExceptionHandler(DecodeException.class)
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public BaseResponse decodeError(HttpServletRequest request, Throwable e) {
        // Handles a DecodeException thrown directly, so only its immediate cause is checked for a
        // BusinessException.
        log(e);
        warnForException(request, e);

        //远程调用，需要对返回结果进行还原，get 此 feign exception message
        if (e.getCause() instanceof BusinessException) {
            BusinessException businessException = (BusinessException) e.getCause();
            return BaseResponse.fail(businessException.getErrorCode());
        }

        return BaseResponse.fail(CommonStatusCode.COMMON_ERROR);
    }

    /**
     * 处理业务报错
     *
     * @param e 异常
     * @return 基本应答
     */
    @ExceptionHandler(BusinessException.class)
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public BaseResponse businessError(BusinessException e) {
        // Returns the carried error code without logging or notifying.
        return BaseResponse.fail(e.getErrorCode());
    }

    /**
     * 处理鉴权错误
     *
     * @return 基本应答
     */
    @ExceptionHandler(UnauthorizedException.class)
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public BaseResponse unauthorizedError() {
        // Returns a fixed code whatever the exception holds, with no logging or notification.
        return BaseResponse.fail(CommonStatusCode.UNAUTHORIZED_ERROR);
    }

    /**
     * 处理权限错误
     *
     * @return 基本应答
     */
    @ExceptionHandler(PermissionDeniedException.class)
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public BaseResponse permissionDeniedError() {
        // Follows the same pattern as the unauthorized case, mapped to FORBIDDEN_ERROR.
        return BaseResponse.fail(CommonStatusCode.FORBIDDEN_ERROR);
    }

    /**
     * 处理参数验证错误
     *
     * @param e 异常
     * @return 基本应答
     */
    @ExceptionHandler(BindException.class)
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public BaseResponse bindError(HttpServletRequest request, BindException e) {
        // Answers with plain INVALID_ARGUMENT and names no failing field.
        log(e);
        warnForException(request, e);
        return BaseResponse.fail(CommonStatusCode.INVALID_ARGUMENT);
    }

    @ExceptionHandler(MethodArgumentNotValidException.class)
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public BaseResponse argumentNotValidError(HttpServletRequest request, MethodArgumentNotValidException e) {
        // Only the first validation error is reported: its default message, say 'must not be
        // blank', becomes the argument of INVALID_ARGUMENT. An empty error list yields the bare
        // code.
        log(e);
        warnForException(request, e);
        BindingResult bindingResult = e.getBindingResult();
        List<ObjectError> errorList = bindingResult.getAllErrors();
        if (CollectionUtils.isNotEmpty(errorList)) {
            ObjectError objectError = errorList.get(0);
            return BaseResponse.fail(CommonStatusCode.INVALID_ARGUMENT.args(objectError.getDefaultMessage()));
        }
        return BaseResponse.fail(CommonStatusCode.INVALID_ARGUMENT);
    }

    /**
     * Logs at error level with the stack trace; the message text may be null.
     */
    private void log(Throwable e) {
        logger.error(e.getMessage(), e);
    }

    /**
     * 发送异常消息
     *
     * @param request HttpServletRequest
     * @param e       Throwable
     */
    private void warnForException(HttpServletRequest request, Throwable e) {
        try {
            AntPathMatcher antPathMatcher = new AntPathMatcher();
            String[] excludedUris = ExceptionSettings.getInstance().getExcludedUris();
            boolean isExcluded = Arrays.stream(excludedUris).anyMatch(excludedUri -> antPathMatcher.match(excludedUri, request.getRequestURI()));
            if (!isExcluded) {
                Consumer<? super ExceptionBusinessEntity> consumer = ExceptionSettings.getInstance().getConsumer();
                if (consumer != null) {
                    ExceptionBusinessEntity exceptionBusinessEntity = new ExceptionBusinessEntity(e, request);
                    consumer.accept(exceptionBusinessEntity);
                }
            }

        } catch (Exception exception) {
            logger.warn("Failed to invoke @ExceptionHandler method: BaseRestControllerErrorHandler#error ", exception);
        }
    }
}
