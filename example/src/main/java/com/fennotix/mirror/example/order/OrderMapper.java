/*
 * Mapper for OrderEntity rows, with every method inherited from EasyBaseMapper.
 */
package com.fennotix.mirror.example.order;

import com.fennotix.mirror.basic.db.mybatis.EasyBaseMapper;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface OrderMapper extends EasyBaseMapper<OrderEntity> {
}
