/*
 * Unchecked exception carrying the StatusCode to return to the caller; its message is copied from
 * that code's getMessage() when it is built.
 */
package com.fennotix.mirror.basic.web.exception;

import com.fennotix.mirror.basic.common.code.StatusCode;

/**
 * web项目中业务异常, 携带返回给调用方的状态码
 */
public class BusinessException extends RuntimeException {

    private final StatusCode errorCode;

    public BusinessException(StatusCode errorCode) {
        super(errorCode.getMessage());
        this.errorCode = errorCode;
    }

    public StatusCode getErrorCode() {
        return errorCode;
    }
}
