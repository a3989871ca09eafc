/*
 * Wraps a non-negative long work id, rejecting negative values at construction with an
 * IllegalArgumentException from Guava Preconditions.
 */
package com.fennotix.mirror.basic.db.sharding.snowflake;

import com.google.common.base.Preconditions;

public class WorkId {

    private final long workId;

    public WorkId(long workId) {
        Preconditions.checkArgument(workId >= 0, "workId must >= 0");
        this.workId = workId;
    }

    public long getValue() {
        return this.workId;
    }

    @Override
    public String toString() {
        return String.valueOf(this.workId);
    }
}
