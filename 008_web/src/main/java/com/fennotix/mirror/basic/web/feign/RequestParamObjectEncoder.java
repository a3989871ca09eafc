/*
 * Turns a query-map object into a Map by writing it to JSON and reading that back.
 */
package com.fennotix.mirror.basic.web.feign;

import com.fennotix.mirror.basic.common.json.JSON;

import feign.QueryMapEncoder;
import feign.codec.EncodeException;

import java.util.Map;

import org.springframework.util.ClassUtils;

/**
 * 支持POJO入参，通过JSON序列化再反序列化为Map，使集合类型参数保持为列表，<br>
 * 如 expandTypeIds=[1, 2]<br>
 */
public class RequestParamObjectEncoder implements QueryMapEncoder {

    @Override
    public Map<String, Object> encode(Object object) {
        if (object == null) {
            throw new EncodeException("@RequestParamObject can't be null");
        }
        // Primitive and wrapper values have no properties to spread into query parameters, so they
        // are rejected just as null is.
        if (ClassUtils.isPrimitiveOrWrapper(object.getClass())) {
            throw new EncodeException("@RequestParamObject can't be primitive or wrapper type");
        }

        return JSON.fromJSON(JSON.toJSON(object), Map.class);
    }

}
