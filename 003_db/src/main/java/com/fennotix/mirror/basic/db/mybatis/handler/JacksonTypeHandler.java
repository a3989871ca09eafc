/*
 * MyBatis type handler that stores any object as JSON text in VARCHAR or LONGVARCHAR columns. It
 * serializes with the shared JSON helper and parses back into the class it was constructed for.
 */
package com.fennotix.mirror.basic.db.mybatis.handler;

import com.baomidou.mybatisplus.extension.handlers.AbstractJsonTypeHandler;
import com.fennotix.mirror.basic.common.json.JSON;

import org.apache.ibatis.type.JdbcType;
import org.apache.ibatis.type.MappedJdbcTypes;
import org.apache.ibatis.type.MappedTypes;

@MappedTypes({Object.class})
@MappedJdbcTypes(value = {JdbcType.VARCHAR, JdbcType.LONGVARCHAR}, includeNullJdbcType = true)
public class JacksonTypeHandler extends AbstractJsonTypeHandler<Object> {
    private final Class<?> type;

    // Only the raw class is kept, so the element types of generic properties are not available
    // when parsing.
    public JacksonTypeHandler(Class<?> type) {
        this.type = type;
    }

    @Override
    protected Object parse(String json) {
        return JSON.fromJSON(json, this.type);
    }

    @Override
    protected String toJson(Object obj) {
        return JSON.toJSON(obj);
    }
}
