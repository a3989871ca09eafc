/*
 * Domain object for an order: create builds a new one, of copies a stored row, and toEntity turns
 * it back into a row for saving. setIdAfterCreate writes the database id back once an insert has
 * produced one.
 */
package com.fennotix.mirror.example.order;

import com.fennotix.mirror.basic.db.domain.DomainBase;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import org.javers.core.metamodel.annotation.Id;

/**
 * The aggregate root, saved by diff through RepositoryEnhance.
 */
@Getter
@Setter
public class Order extends DomainBase<Long, OrderEntity> implements Serializable {
    @Id
    private Long id;
    private String name;
    private Integer amount;
    private String status;

    /**
     * A new order carries id -1 (Javers needs one) until the insert hands back the database id.
     */
    public static Order create(String name, Integer amount) {
        Order order = new Order();
        order.id = -1L;
        order.name = name;
        order.amount = amount;
        // Every new order starts as NEW; OrderService.confirm later moves it to CONFIRMED.
        order.status = "NEW";
        return order;
    }

    public static Order of(OrderEntity entity) {
        Order order = new Order();
        order.id = entity.getId();
        order.name = entity.getName();
        order.amount = entity.getAmount();
        order.status = entity.getStatus();
        return order;
    }

    @Override
    public OrderEntity toEntity() {
        // The id is not copied, so the entity returned here never carries an id, whatever this
        // order's id is.
        OrderEntity entity = new OrderEntity();
        entity.setName(name);
        entity.setAmount(amount);
        entity.setStatus(status);
        return entity;
    }

    @Override
    public void setIdAfterCreate(Long id) {
        this.id = id;
    }
}
