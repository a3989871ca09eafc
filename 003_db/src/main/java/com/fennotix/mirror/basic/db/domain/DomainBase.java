/*
 * Base for domain objects that convert to a persistence entity T; an anonymous TypeToken subclass
 * resolves T from the concrete subclass at runtime, and DomainEntityMappingHolder reads it via
 * getEntityType.
 */
package com.fennotix.mirror.basic.db.domain;

import com.google.common.reflect.TypeToken;
import com.fennotix.mirror.basic.db.mybatis.entity.IEntity;

import java.lang.reflect.Type;

import org.javers.core.metamodel.annotation.DiffIgnore;

public abstract class DomainBase<R, T extends IEntity<R>> {

    //注意初始化顺序
    @DiffIgnore
    private final TypeToken<T> typeToken = new TypeToken<T>(getClass()) {
    };
    /**
     * Must be declared after typeToken, since field initializers run in order and an earlier read
     * would see null.
     */
    @DiffIgnore
    private final Type entityType = typeToken.getType();

    public Type getEntityType() {
        return this.entityType;
    }

    public abstract T toEntity();

    //回调Id修改路由
    public void setIdAfterCreate(R r) {
    }

    //提供依赖创建顺序选择
    public int order() {
        return Integer.MIN_VALUE;
    }

}
