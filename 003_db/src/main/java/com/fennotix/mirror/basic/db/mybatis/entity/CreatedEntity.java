/*
 * Adds the creation time and creator to Entity. The columns are filled on insert and, through
 * FieldStrategy.NEVER, left out of update statements, so the stored values stay as first written.
 */
package com.fennotix.mirror.basic.db.mybatis.entity;

import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.FieldStrategy;
import com.baomidou.mybatisplus.annotation.TableField;

import java.time.LocalDateTime;

import org.apache.ibatis.type.JdbcType;

/**
 * 带有创建特征的实体基类
 */

public abstract class CreatedEntity<T> extends Entity<T> {

    /**
     * 创建时间
     */
    @TableField(
            fill = FieldFill.INSERT,
            updateStrategy = FieldStrategy.NEVER,
            value = "create_time"
    )
    private LocalDateTime createTime;
    /**
     * 创建人
     */
    @TableField(
            fill = FieldFill.INSERT,
            updateStrategy = FieldStrategy.NEVER,
            jdbcType = JdbcType.BIGINT,
            value = "create_by"
    )
    private Long createBy;

    /**
     * Null on a new object until the insert fill runs, unless set by hand.
     */
    public LocalDateTime getCreateTime() {
        return this.createTime;
    }

    public Long getCreateBy() {
        return this.createBy;
    }

    /**
     * A value set by hand before insert wins over the fill, since BaseMetaObjectHandler fills only
     * null values; after insert a changed value is never written, because the column is excluded
     * from updates.
     */
    @SuppressWarnings("unused")
    public void setCreateTime(final LocalDateTime createTime) {
        this.createTime = createTime;
    }

    @SuppressWarnings("unused")
    public void setCreateBy(final Long createBy) {
        this.createBy = createBy;
    }

}
