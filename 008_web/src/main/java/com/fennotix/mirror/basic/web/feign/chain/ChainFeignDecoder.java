package com.fennotix.mirror.basic.web.feign.chain;

import com.fennotix.mirror.basic.common.json.JSON;
import com.fennotix.mirror.basic.web.dto.response.BaseResponse;
import com.fennotix.mirror.basic.web.feign.StringDecoderDecorator;

import feign.Response;
import feign.codec.Decoder;

import java.io.IOException;
import java.lang.reflect.Type;

/**
 * A 2xx reply whose result_code is not a success is raised as ChainCallException with the remote response.
 */
public class ChainFeignDecoder extends StringDecoderDecorator {

    public ChainFeignDecoder(Decoder decoder) {
        super(decoder);
    }

    @Override
    public Object decode(Response response, Type type) throws IOException {
        try {
            return super.decode(response, type);
        } catch (ChainCallException e) {
            // validate() does not see the response: the exception is raised again with its real status.
            throw new ChainCallException(response.status(), e.getErrorResponse());
        }
    }

    @Override
    public void validate(String text, Type type) {
        BaseResponse baseResponse = JSON.fromJSON(text, BaseResponse.class);
        if (!baseResponse.isSuccess()) {
            throw new ChainCallException(200, baseResponse);
        }
    }
}
