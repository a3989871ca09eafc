/*
 * Spring-registered MyBatis-Plus fill handler that supplies audit values. On insert it sets
 * createTime and createBy, and on update it sets updateTime and updateBy, taking the time from the
 * clock and the user id from the current SessionContext. Each value is written only when the
 * entity has that property and it is still null.
 */
package com.fennotix.mirror.basic.db.mybatis.handler;

import com.baomidou.mybatisplus.core.handlers.MetaObjectHandler;
import com.fennotix.mirror.basic.common.context.SessionContext;

import java.time.LocalDateTime;
import java.util.function.Supplier;

import org.apache.ibatis.reflection.MetaObject;
import org.springframework.stereotype.Component;

@Component
public class BaseMetaObjectHandler implements MetaObjectHandler {

    /**
     * These must match the Java property names in CreatedEntity and AuditedEntity, not the column
     * names.
     */
    private static final String CREATE_TIME = "createTime";
    private static final String MODIFY_TIME = "updateTime";
    private static final String CREATE_BY = "createBy";
    private static final String MODIFY_BY = "updateBy";

    @Override
    public void insertFill(MetaObject metaObject) {
        this.setDefaultValueIfAbsent(metaObject, CREATE_TIME, LocalDateTime::now);
        // The supplier runs only when createBy is null, so the session context is read only when
        // needed.
        this.setDefaultValueIfAbsent(metaObject, CREATE_BY, () -> SessionContext.getContext().getUserId());
    }

    @Override
    public void updateFill(MetaObject metaObject) {
        //会更新所有带fill注解的字段, 先默认更新MODIFY_TIME
        this.setDefaultValueIfAbsent(metaObject, MODIFY_TIME, LocalDateTime::now);
        this.setDefaultValueIfAbsent(metaObject, MODIFY_BY, () -> SessionContext.getContext().getUserId());
    }

    private void setDefaultValueIfAbsent(MetaObject metaObject, String key, Supplier<Object> defaultValueSupplier) {
        // Entities lacking the property are skipped instead of failing.
        if (metaObject.hasGetter(key) && metaObject.hasSetter(key)) {
            Object value = metaObject.getValue(key);
            // Example: an entity whose updateBy is already 7 keeps 7, while one with null gets the
            // session user id.
            if (value == null) {
                metaObject.setValue(key, defaultValueSupplier.get());
            }
        }
    }

    private void setValue(MetaObject metaObject, String key, Supplier<Object> defaultValueSupplier) {
        if (metaObject.hasGetter(key) && metaObject.hasSetter(key)) {
            metaObject.setValue(key, defaultValueSupplier.get());
        }
    }

}
