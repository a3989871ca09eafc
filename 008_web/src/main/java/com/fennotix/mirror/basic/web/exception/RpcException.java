/*
 * Unchecked exception holding a numeric status and, when built from a reply, the failed
 * BaseResponse.
 */
package com.fennotix.mirror.basic.web.exception;

import com.fennotix.mirror.basic.web.dto.response.BaseResponse;

/**
 * web项目中Rpc异常处理
 * @see BusinessException
 */
public class RpcException extends RuntimeException {

    private final int status;
    private final BaseResponse<?> errorResponse;

    public RpcException(int status, BaseResponse<?> errorResponse) {
        // A null response gives an empty message instead of a NullPointerException.
        super(errorResponse == null ? "" : errorResponse.getMessage());
        this.status = status;
        this.errorResponse = errorResponse;
    }

    public RpcException(int status, Throwable cause) {
        super(cause.getMessage(), cause);
        this.status = status;
        // There is no reply when built from a cause, so getErrorResponse returns null; the cause
        // itself must not be null.
        this.errorResponse = null;
    }

    public int getStatus() {
        return status;
    }

    public BaseResponse<?> getErrorResponse() {
        return errorResponse;
    }

}
