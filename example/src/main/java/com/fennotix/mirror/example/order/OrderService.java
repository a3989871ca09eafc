/*
 * Creates, confirms and reads orders. create and confirm save Order aggregates through the
 * repository, while find reads rows directly through the mapper and turns a missing row into a
 * BusinessException. confirm calls find first, so an unknown id fails before anything is saved.
 */
package com.fennotix.mirror.example.order;

import com.fennotix.mirror.basic.common.code.CommonStatusCode;
import com.fennotix.mirror.basic.db.domain.Aggregate;
import com.fennotix.mirror.basic.db.domain.AggregateFactory;
import com.fennotix.mirror.basic.db.mybatis.repository.RepositoryEnhance;
import com.fennotix.mirror.basic.jub.concurrent.annotation.AsyncBusiness;
import com.fennotix.mirror.basic.web.exception.BusinessException;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class OrderService {

    private final RepositoryEnhance<Order> repository = new RepositoryEnhance<Order>() {
    };

    @Resource
    private OrderMapper orderMapper;

    /**
     * Inserts the new aggregate; create_by comes from the request's tm-user-id.
     */
    public Order create(String name, Integer amount) {
        Order order = Order.create(name, amount);
        // An empty aggregate has no earlier snapshot, so the whole order counts as new, and the
        // returned order carries the id written back after the insert.
        repository.save(AggregateFactory.createEmptyAggregate(order));
        return order;
    }

    /**
     * Runs on the async executor; the diff updates the status column only.
     */
    @AsyncBusiness(businessName = "confirm order")
    public CompletableFuture<OrderEntity> confirm(long id) {
        Aggregate<Order> aggregate = AggregateFactory.createAggregate(Order.of(find(id)));
        aggregate.getRoot().setStatus("CONFIRMED");
        repository.save(aggregate);
        // The row is read again after the save so the reply shows the new status and any columns
        // filled on insert, such as create_by. The future is already complete when it is returned.
        return CompletableFuture.completedFuture(find(id));
    }

    public OrderEntity find(long id) {
        OrderEntity entity = orderMapper.selectById(id);
        if (entity == null) {
            // The id is passed as the message argument, so a missing id 42 yields a DATA_NOT_EXIST
            // message that contains 42.
            throw new BusinessException(CommonStatusCode.DATA_NOT_EXIST.args(String.valueOf(id)));
        }
        return entity;
    }
}
