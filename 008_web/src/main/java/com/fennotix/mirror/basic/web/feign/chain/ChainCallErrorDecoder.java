/*
 * Turns a failed Feign response into a ChainCallException carrying the HTTP status. It parses the
 * body as a BaseResponse when there is one, and otherwise wraps the failure that happened while
 * reading or parsing it.
 */
package com.fennotix.mirror.basic.web.feign.chain;

import com.fennotix.mirror.basic.common.json.JSON;
import com.fennotix.mirror.basic.web.dto.response.BaseResponse;

import feign.Response;
import feign.Util;
import feign.codec.ErrorDecoder;

public class ChainCallErrorDecoder implements ErrorDecoder {
    @Override
    public Exception decode(String methodKey, Response response) {
        try {
            // A missing body gives a null errorResponse, so the exception message becomes the
            // empty string. A body that cannot be read or parsed as BaseResponse goes to the catch
            // below instead.
            BaseResponse errorResponse = response.body() == null ? null : JSON.fromJSON(Util.toString(response.body().asReader()), BaseResponse.class);
            // The exception is returned, not thrown; Feign itself throws whatever the ErrorDecoder
            // returns.
            return new ChainCallException(response.status(), errorResponse);
        }catch (Exception ex){
            // The status is kept even when parsing fails, so callers can still branch on it.
            return new ChainCallException(response.status(), ex);
        }
    }
}
