package com.fennotix.mirror.basic.common.json;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fennotix.mirror.basic.common.enums.IBaseEnum;
import com.fennotix.mirror.basic.common.json.serializer.IBaseEnumJsonSerializer;

/**
 * Hands out the one ObjectMapper the project shares (JSON, web converters, API docs).
 */
public class ObjectMapperBuilder {

    private static final ObjectMapper DEFAULT_OBJECT_MAPPER = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            // Enums with a code are written as the code they are read from.
            .registerModule(new SimpleModule().addSerializer((Class) IBaseEnum.class, new IBaseEnumJsonSerializer<>()))
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            // Remote bodies may carry fields the target class lacks.
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            // A query parameter given once arrives as one value, even for a list field.
            .enable(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
            // Untyped decimals (amounts in maps) keep every digit.
            .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS);

    private final ObjectMapper objectMapper;

    private ObjectMapperBuilder(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    public static ObjectMapperBuilder defaultObjectMapper() {
        return new ObjectMapperBuilder(DEFAULT_OBJECT_MAPPER);
    }

    public ObjectMapper get() {
        return objectMapper;
    }
}
