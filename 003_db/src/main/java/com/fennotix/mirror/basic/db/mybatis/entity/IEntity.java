package com.fennotix.mirror.basic.db.mybatis.entity;

import java.io.Serializable;

/**
 *
 * 实体抽象
 *
 */
public interface IEntity<T> extends Serializable {

    /**
     * 获取数据唯一标识
     */
    T getId();

    /**
     * 设置数据唯一标识
     */
    void setId(T id);

}
