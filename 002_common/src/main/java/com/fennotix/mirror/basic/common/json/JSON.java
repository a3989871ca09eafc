/*
 * Wraps the shared ObjectMapper in static read and write calls, turning Jackson's checked
 * JsonProcessingException into UncheckedIOException so callers need no try block.
 */
package com.fennotix.mirror.basic.common.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.UncheckedIOException;

/**
 * JSON reading and writing on the shared ObjectMapper; failures are unchecked.
 */
public final class JSON {

    /**
     * The same instance that every ObjectMapperBuilder.defaultObjectMapper() hands out, so its
     * settings hold here too.
     */
    private static final ObjectMapper OBJECT_MAPPER = ObjectMapperBuilder.defaultObjectMapper().get();

    private JSON() {
    }

    public static String toJSON(Object value) {
        try {
            return OBJECT_MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static <T> T fromJSON(String json, Class<T> clazz) {
        try {
            return OBJECT_MAPPER.readValue(json, clazz);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * A TypeReference keeps generic arguments such as Map<String, List<X>>, which a Class cannot
     * carry.
     */
    public static <T> T fromJSONWithGeneric(String json, TypeReference<T> typeReference) {
        try {
            return OBJECT_MAPPER.readValue(json, typeReference);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }
}
