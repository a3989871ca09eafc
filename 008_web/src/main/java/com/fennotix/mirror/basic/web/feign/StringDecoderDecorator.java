/*
 * Decodes a Feign reply by reading the body as text and letting a subclass filter and validate it.
 * String targets get the filtered text itself. Other types get a response rebuilt from it, which
 * goes to the wrapped decoder.
 */
package com.fennotix.mirror.basic.web.feign;

import feign.FeignException;
import feign.Response;
import feign.Util;
import feign.codec.Decoder;
import feign.codec.StringDecoder;

import java.io.IOException;
import java.lang.reflect.Type;

/**
 * <p>StringDecoderDecorator</p>
 */
public abstract class StringDecoderDecorator implements Decoder {

    private final Decoder decoder;
    private final StringDecoder stringDecoder = new StringDecoder();

    public StringDecoderDecorator(Decoder decoder) {
        this.decoder = decoder;
    }

    @Override
    public Object decode(Response response, Type type) throws IOException, FeignException {

        // A reply without a body (none, or a 204 one) has nothing to filter or validate.
        if (response.body() == null || response.status() == 204) {
            return decoder.decode(response, type);
        }
        // This matches only java.lang.String by name, so any other type takes the byte path below.
        if (type.getTypeName().equalsIgnoreCase(String.class.getName())) {
            String text = (String) stringDecoder.decode(response, type);
            String actualText = filter(text);
            validate(actualText, type);

            return actualText;
        }
        byte[] bodyData = Util.toByteArray(response.body().asInputStream());
        String actualText = filter(new String(bodyData, "UTF-8"));
        validate(actualText, type);

        // The original body has already been read, so a new response is built from the filtered
        // bytes for the wrapped decoder.
        return decoder.decode(response.toBuilder().body(actualText.getBytes("UTF-8")).build(), type);
    }

    /**
     * Returns the text unchanged by default; subclasses may rewrite it before validation.
     */
    protected String filter(String text) {
        return text;
    }

    public abstract void validate(String text, Type type);
}
