/*
 * Unchecked exception for a request whose parameters cannot be parsed; it keeps the parse failure
 * as its cause.
 */
package com.fennotix.mirror.basic.web.exception;

/**
 * web项目中请求参数无法解析的异常
 */
public class InvalidRequestException extends RuntimeException {

    public InvalidRequestException(String message, Exception cause) {
        super(message, cause);
    }
}
