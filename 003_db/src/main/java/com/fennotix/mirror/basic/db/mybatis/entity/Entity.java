package com.fennotix.mirror.basic.db.mybatis.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;

/**
 * 带有唯一标识的实体基类
 */

public abstract class Entity<T> implements IEntity<T> {

    /**
     * 主键, 列名 id. AUTO: left null, the database generates it and the insert, single or batch,
     * writes it back, so the repository can hand it to the domain object.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private T id;

    @Override
    public T getId() {
        return this.id;
    }

    @Override
    public void setId(final T id) {
        this.id = id;
    }

}
