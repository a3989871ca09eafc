/*
 * Spring Boot application that the db tests start. It scans the model package for mappers, adds H2
 * pagination, and registers a MyBatis plugin that appends each prepared SQL statement to the
 * static SQL list, which the tests clear and inspect.
 */
package com.fennotix.mirror.basic.db;

import com.baomidou.mybatisplus.annotation.DbType;
import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.PaginationInnerInterceptor;

import java.sql.Connection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.ibatis.executor.statement.StatementHandler;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Signature;
import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * The host application as a user writes it: scans the db package, its own mappers, paging.
 */
@SpringBootApplication
@MapperScan("com.fennotix.mirror.basic.db.model")
public class DbTestApp {

    /**
     * Every SQL statement prepared, in order.
     */
    public static final List<String> SQL = new CopyOnWriteArrayList<>();

    @Bean
    public MybatisPlusInterceptor mybatisPlusInterceptor() {
        MybatisPlusInterceptor interceptor = new MybatisPlusInterceptor();
        // DbType.H2 makes the pagination interceptor write H2 limit syntax and the count query
        // behind Page totals.
        interceptor.addInnerInterceptor(new PaginationInnerInterceptor(DbType.H2));
        return interceptor;
    }

    @Bean
    public SqlRecorder sqlRecorder() {
        return new SqlRecorder();
    }

    /**
     * Hooking StatementHandler.prepare(Connection, Integer) sees each statement once as it is
     * prepared, still carrying its ? placeholders.
     */
    @Intercepts(@Signature(type = StatementHandler.class, method = "prepare", args = {Connection.class, Integer.class}))
    static class SqlRecorder implements Interceptor {
        @Override
        public Object intercept(Invocation invocation) throws Throwable {
            // Collapsing whitespace turns multi-line scripts into single-line strings such as
            // "UPDATE t_order SET name=? WHERE (id = ?)"; proceed then lets the prepare run.
            SQL.add(((StatementHandler) invocation.getTarget()).getBoundSql().getSql().replaceAll("\\s+", " ").trim());
            return invocation.proceed();
        }
    }
}
