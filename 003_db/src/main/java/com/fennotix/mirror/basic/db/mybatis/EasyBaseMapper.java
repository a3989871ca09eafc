/*
 * MyBatis-Plus BaseMapper extended with a batch insert and two queries whose names say they ignore
 * the logical-delete condition.
 */
package com.fennotix.mirror.basic.db.mybatis;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * 自定义mapper, 提供批量插入方法
 */
public interface EasyBaseMapper<T> extends BaseMapper<T> {

    /**
     * 批量插入
     *
     * @param tList 实体列表
     * @return 影响行数
     */
    Integer insertBatchSomeColumn(List<T> tList);

    /**
     * The wrapper is bound as ew, the name MyBatis-Plus uses for conditions in its SQL fragments.
     */
    List<T> selectListWithoutDelete(@Param("ew") Wrapper<T> wrapper);

    <P extends IPage<T>> P selectPageWithoutDelete(P page, @Param("ew") Wrapper<T> wrapper);

}
