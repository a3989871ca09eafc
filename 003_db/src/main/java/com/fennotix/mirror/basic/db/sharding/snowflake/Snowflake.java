/*
 * Holds four values, a timestamp, a work id, an optional sharding value and a sequence number, as
 * an immutable object with getters and a readable toString.
 */
package com.fennotix.mirror.basic.db.sharding.snowflake;

import java.time.LocalDateTime;

import org.springframework.lang.Nullable;

public class Snowflake {

    private final LocalDateTime date;

    private final Integer workId;

    /**
     * May be null; toString then prints shardingValue=null.
     */
    @Nullable
    private final Integer shardingValue;

    private final Integer sequence;

    public Snowflake(LocalDateTime date, Integer workId, @Nullable Integer shardingValue, Integer sequence) {
        this.date = date;
        this.workId = workId;
        this.shardingValue = shardingValue;
        this.sequence = sequence;
    }

    /**
     * Prints the four fields in declaration order as name=value pairs.
     */
    @Override
    public String toString() {
        return "date=" + date + ", workId=" + workId + ", shardingValue=" + shardingValue + ", sequence=" + sequence;
    }

    public LocalDateTime getDate() {
        return date;
    }

    public Integer getWorkId() {
        return workId;
    }

    @Nullable
    public Integer getShardingValue() {
        return shardingValue;
    }

    public Integer getSequence() {
        return sequence;
    }
    
}
