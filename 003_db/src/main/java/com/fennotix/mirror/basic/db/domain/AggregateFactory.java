/*
 * Static entry point for building Aggregate instances, whose constructors are package-visible:
 * either with a snapshot of the given object or empty and filled later through superAdd.
 */
package com.fennotix.mirror.basic.db.domain;

import java.io.Serializable;

public class AggregateFactory {

    private AggregateFactory() {
    }

    public static <R extends Serializable> Aggregate<R> createAggregate(R domainObject) {
        return new Aggregate<>(domainObject);
    }

    //此方法用来构造空聚合, 空聚合后续可继续进行superAdd操作(父/子聚合组装, 根对象的组装)
    public static <R extends Serializable> Aggregate<R> createEmptyAggregate() {
        return new Aggregate<>();
    }

    public static <R extends Serializable> Aggregate<R> createEmptyAggregate(R domainObject) {
        // No snapshot is taken on this path, because the root is set through superAdd on an empty
        // aggregate.
        Aggregate<R> aggregate = new Aggregate<>();
        aggregate.superAdd(domainObject);
        return aggregate;
    }

}
