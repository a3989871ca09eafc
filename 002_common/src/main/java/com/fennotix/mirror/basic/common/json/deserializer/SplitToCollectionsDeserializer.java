/*
 * A Jackson deserializer that turns one comma-separated string into a List, Set or concrete
 * collection of strings or simple number types. Jackson first calls createContextual for each
 * annotated property. That call reads the declared type, picks a class to create and an element
 * type, and returns a new configured instance. deserialize then runs on that instance, splits the
 * text and converts each piece. The no-argument instance is only a starting point, since its cls
 * and genericCls stay null until createContextual has run.
 */
package com.fennotix.mirror.basic.common.json.deserializer;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.deser.ContextualDeserializer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * @className: SplitToCollectionsDeserializer
 */
public class SplitToCollectionsDeserializer extends JsonDeserializer<Collection<Object>> implements ContextualDeserializer {

    /**
     * These are the only element types createContextual accepts. easyConvert parses the four
     * number types, and String passes through unchanged.
     */
    private static final List<Class> SUPPORTED_GENERIC_CLS = Arrays.asList(String.class, Integer.class, Byte.class, Double.class, Long.class);

    /**
     * The concrete collection class to create. It is filled in by createContextual.
     */
    private Class cls;
    private Class genericCls;

    public SplitToCollectionsDeserializer() {
    }

    public SplitToCollectionsDeserializer(Class cls, Class genericCls) {
        this.cls = cls;
        this.genericCls = genericCls;
    }

    @Override
    public Collection<Object> deserialize(JsonParser p, DeserializationContext ctxt) throws JsonGenerationException {
        try {
            String input = p.getText();
            // Null or empty text gives a null field rather than an empty collection.
            if (StringUtils.isEmpty(input)) {
                return null;
            }

            // The class needs a public no-argument constructor, because the reflective call fails
            // without one.
            Collection<Object> collection = (Collection<Object>) cls.newInstance();
            String[] values = input.split(",");
            for (String value : values) {
                // Blank pieces are skipped, so "1,,2" with Integer elements gives [1, 2].
                if (StringUtils.isNotBlank(value)) {
                    collection.add(easyConvert(value));
                }
            }
            return collection;
        } catch (Exception e) {
            // Any failure, whether in parsing, creation or conversion, comes out wrapped as a
            // Jackson exception.
            throw new JsonGenerationException(e, null);
        }
    }

    /**
     * The element class is compared against each number type in turn, and a matching piece is
     * parsed into it. A String element class, or any class not matched, returns the piece
     * unchanged.
     */
    private Object easyConvert(String value) {
        if (genericCls.equals(Integer.class)) {
            return Integer.parseInt(value);
        }
        if (genericCls.equals(Byte.class)) {
            return Byte.parseByte(value);
        }
        if (genericCls.equals(Double.class)) {
            return Double.parseDouble(value);
        }
        if (genericCls.equals(Long.class)) {
            return Long.parseLong(value);
        }
        return value;
    }

    @Override
    public JsonDeserializer<?> createContextual(DeserializationContext ctxt, BeanProperty property) throws JsonMappingException {
        // The contextual type is used when there is one. Otherwise it falls back to the declared
        // type of the property.
        JavaType type = ctxt.getContextualType() != null ? ctxt.getContextualType() : property.getMember().getType();

        // 判断是否是集合
        Class targetCls = type.getRawClass();
        if (!Collection.class.isAssignableFrom(targetCls)) {
            throw new JsonMappingException(ctxt.getParser(), "deserialize field:[" + property.getFullName() + "] error. for only collection class can be supported.");
        }

        // 判断是否是接口类型
        if (type.isInterface()) {
            // Only List and Set interfaces can be created, as ArrayList and HashSet. Any other
            // interface, such as Collection, is rejected.
            if (targetCls.equals(List.class)) {
                cls = ArrayList.class;
            } else if (targetCls.equals(Set.class)) {
                cls = HashSet.class;
            } else {
                throw new JsonMappingException(ctxt.getParser(), "deserialize field:[" + property.getFullName() + "] error. for type:" + type + " can't be supported.");
            }
        } else {
            // A concrete class is created as declared, for example LinkedList.
            cls = targetCls;
        }

        // 查看声明并判断是否支持的类型
        List<JavaType> parameters = type.getBindings().getTypeParameters();
        // With exactly one type parameter, the element class must be one of the supported types.
        if (parameters.size() == 1) {
            Class genericCls = parameters.get(0).getRawClass();
            if (!SUPPORTED_GENERIC_CLS.contains(genericCls)) {
                throw new JsonMappingException(ctxt.getParser(), "deserialize field:[" + property.getFullName() + "] error. can not support generic class" + genericCls);
            }

            return new SplitToCollectionsDeserializer(cls, genericCls);
        } else if (parameters.size() == 0) {
            // A raw collection with no type parameter is treated as holding strings.
            return new SplitToCollectionsDeserializer(cls, String.class);
        }
        // Collection types with two or more type parameters end here.
        throw new JsonMappingException(ctxt.getParser(), "deserialize field:[" + property.getFullName() + "] error. can not support more than 1 generic type.");
    }
}
