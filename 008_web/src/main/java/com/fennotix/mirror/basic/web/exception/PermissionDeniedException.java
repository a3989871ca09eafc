/*
 * Unchecked exception for a denied permission, thrown either bare or wrapping a cause.
 */
package com.fennotix.mirror.basic.web.exception;

/**
 * web项目中权限错误的异常处理
 * @see BusinessException
 */
public class PermissionDeniedException extends RuntimeException{
    public PermissionDeniedException() {
    }

    public PermissionDeniedException(Throwable cause) {
        super(cause);
    }
}
