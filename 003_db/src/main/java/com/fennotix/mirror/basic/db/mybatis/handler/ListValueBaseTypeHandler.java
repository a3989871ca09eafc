/*
 * JSON column handler for ListValue properties. Subclasses supply a TypeReference naming the
 * element type, so parsing yields typed elements rather than untyped maps.
 */
package com.fennotix.mirror.basic.db.mybatis.handler;

import com.baomidou.mybatisplus.extension.handlers.AbstractJsonTypeHandler;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fennotix.mirror.basic.common.json.JSON;
import com.fennotix.mirror.basic.db.domain.value.ListValue;

import org.apache.ibatis.type.JdbcType;
import org.apache.ibatis.type.MappedJdbcTypes;
import org.apache.ibatis.type.MappedTypes;

@MappedTypes(ListValue.class)
@MappedJdbcTypes(JdbcType.VARCHAR)
public abstract class ListValueBaseTypeHandler<T> extends AbstractJsonTypeHandler<ListValue<T>> {

    /**
     * Must return the full generic type, e.g. new TypeReference<ListValue<Long>>() {}, since the
     * element type cannot be read from the class at runtime.
     */
    protected abstract TypeReference<ListValue<T>> specificType();

    @Override
    protected ListValue<T> parse(String json) {
        return JSON.fromJSONWithGeneric(json, this.specificType());
    }

    /**
     * Writing needs no type information; the list is serialized as a JSON array.
     */
    @Override
    protected String toJson(ListValue<T> obj) {
        return JSON.toJSON(obj);
    }

}
