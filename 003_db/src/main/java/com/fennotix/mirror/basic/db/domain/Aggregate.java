/*
 * Wraps a serializable domain root together with a deep copy of it taken by serialization at
 * construction, so the current root can later be compared with its original state.
 */
package com.fennotix.mirror.basic.db.domain;

import com.baomidou.mybatisplus.core.toolkit.SerializationUtils;

import java.io.Serializable;

import org.springframework.util.Assert;

public class Aggregate<R extends Serializable> {

    private R root;
    /**
     * Stays null when the aggregate is built empty and filled through superAdd, because only the
     * one-argument constructor takes a copy.
     */
    private R snapshot;

    Aggregate() {
    }

    //构造器包内可见，使实体聚合根只能通过AggregateFactory创建
    Aggregate(R r) {
        Assert.notNull(r, "domain object can not be null.");
        //todo 验证逻辑
        this.root = r;
        //保存快照
        this.snapshot = SerializationUtils.clone(r);
    }

    //将实体加入根
    public Aggregate<R> superAdd(R r) {
        // A root can be set only while none is present, which holds for a freshly emptied
        // aggregate or one cleared by delete.
        Assert.isNull(this.root, "domain object exists.");
        //todo 验证逻辑
        this.root = r;
        return this;
    }

    public Aggregate<R> delete() {
        // Only the root is cleared; the snapshot keeps the original state.
        this.root = null;
        return this;
    }

    public R getRoot() {
        //todo 返回一个不可变对象，这样只能通过*super*方法对聚合内对象进行操作
        return this.root;
    }

    public R getSnapshot() {
        return this.snapshot;
    }

}
