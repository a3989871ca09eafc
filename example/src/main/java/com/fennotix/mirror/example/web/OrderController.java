package com.fennotix.mirror.example.web;

import com.fennotix.mirror.basic.web.dto.response.BaseResponse;
import com.fennotix.mirror.basic.web.interceptor.annotation.SessionRequired;
import com.fennotix.mirror.basic.web.resolver.annotation.RequestParamObject;
import com.fennotix.mirror.example.order.OrderEntity;
import com.fennotix.mirror.example.order.OrderService;

import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;
import javax.validation.Valid;

import org.springdoc.api.annotations.ParameterObject;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/example")
public class OrderController {

    @Resource
    private OrderService orderService;

    @Resource
    private OrderClient orderClient;

    /**
     * The form comes from the query string (@ParameterObject documents it so).
     */
    @SessionRequired(rolePerms = "order")
    @PostMapping("/orders")
    public BaseResponse<OrderEntity> create(@Valid @RequestParamObject @ParameterObject OrderForm form) throws Exception {
        long id = orderService.create(form.getName(), form.getAmount()).getId();
        // Confirmed on the async executor; waited for so the reply shows it.
        return BaseResponse.success(orderService.confirm(id).get(10, TimeUnit.SECONDS));
    }

    @SessionRequired(rolePerms = "order")
    @GetMapping("/orders/{id}")
    public BaseResponse<OrderEntity> get(@PathVariable long id) {
        return BaseResponse.success(orderService.find(id));
    }

    /**
     * The same read through the Feign client; a remote error code comes back as it is.
     */
    @GetMapping("/feign/orders/{id}")
    public BaseResponse<OrderEntity> getByFeign(@PathVariable long id) {
        return BaseResponse.success(orderClient.get(id).getOrThrow());
    }
}
