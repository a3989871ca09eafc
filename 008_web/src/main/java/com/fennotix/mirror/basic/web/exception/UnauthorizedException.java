/*
 * Unchecked exception for an unauthorized call, created bare or wrapping a cause.
 */
package com.fennotix.mirror.basic.web.exception;

/**
 * web项目中未授权异常处理
 * @see BusinessException
 */
public class UnauthorizedException extends RuntimeException{
    public UnauthorizedException() {
    }

    public UnauthorizedException(Throwable cause) {
        super(cause);
    }

}
