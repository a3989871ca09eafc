/*
 * Supplies a WorkId; implementations decide how the value is chosen.
 */
package com.fennotix.mirror.basic.db.sharding.snowflake;

public interface WorkIdGenerator {

    WorkId genWorkId();

}
