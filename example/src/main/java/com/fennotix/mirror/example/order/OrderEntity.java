package com.fennotix.mirror.example.order;

import com.baomidou.mybatisplus.annotation.TableName;
import com.fennotix.mirror.basic.db.mybatis.entity.CreatedEntity;

import lombok.Getter;
import lombok.Setter;

/**
 * A row of t_order; create_time and create_by are filled on insert.
 */
@Getter
@Setter
@TableName("t_order")
public class OrderEntity extends CreatedEntity<Long> {
    private String name;
    private Integer amount;
    private String status;
}
