package com.fennotix.mirror.basic.db.domain;

import com.fennotix.mirror.basic.common.json.JSON;

public interface ComplexValue {

    /**
     * A mapping fragment naming JacksonTypeHandler; ListValue overrides it to return null.
     */
    default String mapping() {
        //todo 1是否能和字段注解进行合并, 直接作为一个检验手段即可
        return "typeHandler=com.fennotix.mirror.basic.db.mybatis.handler.JacksonTypeHandler";
    }

    //todo 2rename 将一些复杂值对象的(数组, Map, Bean等)转为可操作对象
    default Object convert() {
        return JSON.toJSON(this);
    }

}
