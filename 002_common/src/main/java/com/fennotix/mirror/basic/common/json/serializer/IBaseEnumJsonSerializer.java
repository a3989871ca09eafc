/*
 * Writes an IBaseEnum as its actual value, so Jackson serializes that value by its own type rather
 * than by the enum itself.
 */
package com.fennotix.mirror.basic.common.json.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fennotix.mirror.basic.common.enums.IBaseEnum;

import java.io.IOException;

public class IBaseEnumJsonSerializer<T> extends JsonSerializer<IBaseEnum<T>> {

    @Override
    public void serialize(IBaseEnum<T> value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        // On a null value this method writes nothing.
        if (value != null) {
            gen.writeObject(value.getActualValue());
        }
    }
}
