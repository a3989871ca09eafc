/*
 * Adds the last-modified time and user to CreatedEntity. Both columns are filled on insert and on
 * update by BaseMetaObjectHandler, which finds them by the property names updateTime and updateBy.
 */
package com.fennotix.mirror.basic.db.mybatis.entity;

import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.TableField;

import java.time.LocalDateTime;

import org.apache.ibatis.type.JdbcType;

/**
 * 带有创建, 修改特征的实体基类
 */

public abstract class AuditedEntity<T> extends CreatedEntity<T> {

    /**
     * 最后修改时间
     */
    @TableField(fill = FieldFill.INSERT_UPDATE, value = "update_time")
    protected LocalDateTime updateTime;
    /**
     * 最后修改人
     */
    @TableField(fill = FieldFill.INSERT_UPDATE, jdbcType = JdbcType.BIGINT, value = "update_by")
    private Long updateBy;

    public LocalDateTime getUpdateTime() {
        return this.updateTime;
    }

    public Long getUpdateBy() {
        return this.updateBy;
    }

    /**
     * A value set here before an insert or update is kept, because BaseMetaObjectHandler fills
     * only null fields.
     */
    @SuppressWarnings("unused")
    public void setUpdateTime(final LocalDateTime updateTime) {
        this.updateTime = updateTime;
    }

    @SuppressWarnings("unused")
    public void setUpdateBy(final Long updateBy) {
        this.updateBy = updateBy;
    }

}
