/*
 * Unchecked exception for a failed downstream call. It holds the HTTP status and either the parsed
 * error body or the cause that stopped the body from being parsed.
 */
package com.fennotix.mirror.basic.web.feign.chain;

import com.fennotix.mirror.basic.web.dto.response.BaseResponse;

public class ChainCallException extends RuntimeException {
    private final int status;
    private final BaseResponse errorResponse;

    public ChainCallException(int status, BaseResponse errorResponse) {
        // The message comes from the parsed body's message, or is empty when there is no body.
        super(errorResponse == null ? "" : errorResponse.getMessage());
        this.status = status;
        this.errorResponse = errorResponse;
    }

    public ChainCallException(int status, Throwable cause) {
        // The message is the cause's message, which may be null, and errorResponse is always null
        // on this path.
        super(cause.getMessage(), cause);
        this.status = status;
        this.errorResponse = null;
    }

    public int getStatus() {
        return status;
    }

    public BaseResponse getErrorResponse() {
        return errorResponse;
    }
}
