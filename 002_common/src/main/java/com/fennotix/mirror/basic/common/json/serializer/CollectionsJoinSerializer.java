/*
 * Serializes any collection as a single JSON string of its elements joined by commas, rather than
 * as an array.
 */
package com.fennotix.mirror.basic.common.json.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.google.common.base.Joiner;

import java.io.IOException;
import java.util.Collection;

public class CollectionsJoinSerializer extends JsonSerializer<Collection> {

    @Override
    public void serialize(Collection value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        // Null elements are dropped, so [a, null, b] becomes "a,b"; other elements appear as their
        // toString text.
        gen.writeString(Joiner.on(",").skipNulls().join(value));
    }
}
