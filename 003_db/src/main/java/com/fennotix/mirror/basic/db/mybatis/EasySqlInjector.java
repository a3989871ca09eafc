/*
 * Adds three statements to every mapper on top of MyBatis-Plus's defaults: a batch insert, and
 * list and page selects that leave out the logic delete condition. Each of the two select classes
 * overrides only the where-clause hook of SelectList or SelectPage and sends it to
 * sqlWhereWithoutDelete. Everything else, such as columns, result mapping and paging, comes from
 * the parent statement. The name passed to each constructor is the mapper method the statement
 * binds to.
 */
package com.fennotix.mirror.basic.db.mybatis;

import com.baomidou.mybatisplus.core.injector.AbstractMethod;
import com.baomidou.mybatisplus.core.injector.DefaultSqlInjector;
import com.baomidou.mybatisplus.core.injector.methods.SelectList;
import com.baomidou.mybatisplus.core.injector.methods.SelectPage;
import com.baomidou.mybatisplus.core.metadata.TableInfo;
import com.baomidou.mybatisplus.core.toolkit.sql.SqlScriptUtils;
import com.baomidou.mybatisplus.extension.injector.methods.InsertBatchSomeColumn;

import java.util.List;

import static com.baomidou.mybatisplus.core.toolkit.Constants.NEWLINE;
import static com.baomidou.mybatisplus.core.toolkit.Constants.WRAPPER;
import static com.baomidou.mybatisplus.core.toolkit.Constants.WRAPPER_EMPTYOFWHERE;
import static com.baomidou.mybatisplus.core.toolkit.Constants.WRAPPER_ENTITY;
import static com.baomidou.mybatisplus.core.toolkit.Constants.WRAPPER_ENTITY_DOT;
import static com.baomidou.mybatisplus.core.toolkit.Constants.WRAPPER_NONEMPTYOFENTITY;
import static com.baomidou.mybatisplus.core.toolkit.Constants.WRAPPER_NONEMPTYOFNORMAL;
import static com.baomidou.mybatisplus.core.toolkit.Constants.WRAPPER_NONEMPTYOFWHERE;
import static com.baomidou.mybatisplus.core.toolkit.Constants.WRAPPER_SQLSEGMENT;

import org.springframework.stereotype.Component;

/**
 * Registers the SQL of EasyBaseMapper's own methods next to BaseMapper's.
 */
@Component
public class EasySqlInjector extends DefaultSqlInjector {

    @Override
    public List<AbstractMethod> getMethodList(Class<?> mapperClass, TableInfo tableInfo) {
        // Starting from the default list keeps every standard BaseMapper statement registered.
        List<AbstractMethod> methods = super.getMethodList(mapperClass, tableInfo);
        // The logic delete column is left out, so the database default marks the rows as not deleted.
        methods.add(new InsertBatchSomeColumn(field -> !field.isLogicDelete()));
        methods.add(new SelectListWithoutDelete());
        methods.add(new SelectPageWithoutDelete());
        return methods;
    }

    /**
     * The wrapper's where clause without the logic delete condition: what AbstractMethod writes
     * for a table that has no logic delete column.
     */
    static String sqlWhereWithoutDelete(boolean newLine, TableInfo table) {
        // The wrapper entity's fields become conditions, inside an if that runs only when the
        // wrapper carries an entity.
        String sqlScript = SqlScriptUtils.convertIf(table.getAllSqlWhere(false, true, WRAPPER_ENTITY_DOT),
                String.format("%s != null", WRAPPER_ENTITY), true) + NEWLINE;
        // Shared test: the segment must be non-null and non-empty, and a third flag then chooses
        // where it goes.
        String segmentTest = "%s != null and %s != '' and %s";
        // When both entity conditions and normal conditions exist, " AND" joins them; the
        // wrapper's SQL segment goes inside the where block only when it has where conditions.
        sqlScript += SqlScriptUtils.convertIf(SqlScriptUtils.convertIf(" AND", String.format("%s and %s",
                        WRAPPER_NONEMPTYOFENTITY, WRAPPER_NONEMPTYOFNORMAL), false) + String.format(" ${%s}", WRAPPER_SQLSEGMENT),
                String.format(segmentTest, WRAPPER_SQLSEGMENT, WRAPPER_SQLSEGMENT, WRAPPER_NONEMPTYOFWHERE), true);
        // The <where> tag drops a leading AND and emits nothing when no condition remains.
        sqlScript = SqlScriptUtils.convertWhere(sqlScript) + NEWLINE;
        // A segment with no where conditions is appended after the where block instead.
        sqlScript += SqlScriptUtils.convertIf(String.format(" ${%s}", WRAPPER_SQLSEGMENT),
                String.format(segmentTest, WRAPPER_SQLSEGMENT, WRAPPER_SQLSEGMENT, WRAPPER_EMPTYOFWHERE), true);
        // With a null wrapper the whole clause disappears, so selectListWithoutDelete(null)
        // returns every row, deleted ones included.
        sqlScript = SqlScriptUtils.convertIf(sqlScript, String.format("%s != null", WRAPPER), true);
        // Only a caller asking for a new line gets the leading NEWLINE.
        return newLine ? NEWLINE + sqlScript : sqlScript;
    }

    /**
     * Bound to the mapper method selectListWithoutDelete.
     */
    static class SelectListWithoutDelete extends SelectList {

        SelectListWithoutDelete() {
            super("selectListWithoutDelete");
        }

        @Override
        protected String sqlWhereEntityWrapper(boolean newLine, TableInfo table) {
            return sqlWhereWithoutDelete(newLine, table);
        }
    }

    /**
     * Bound to selectPageWithoutDelete; the pagination interceptor still adds the count query and
     * limit.
     */
    static class SelectPageWithoutDelete extends SelectPage {

        SelectPageWithoutDelete() {
            super("selectPageWithoutDelete");
        }

        @Override
        protected String sqlWhereEntityWrapper(boolean newLine, TableInfo table) {
            return sqlWhereWithoutDelete(newLine, table);
        }
    }

}
