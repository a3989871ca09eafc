package com.fennotix.mirror.example.web;

import com.fennotix.mirror.basic.web.dto.response.BaseResponse;
import com.fennotix.mirror.basic.web.feign.ApiFeignClientConfig;
import com.fennotix.mirror.example.order.OrderEntity;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;

/**
 * Calls this application back; the session headers travel with the call.
 */
@FeignClient(name = "${spring.application.name}", url = "http://127.0.0.1:${server.port}", configuration = ApiFeignClientConfig.class)
public interface OrderClient {

    /**
     * This path repeats the controller's mapping, so a change to either one must be made to both.
     */
    @GetMapping("/example/orders/{id}")
    BaseResponse<OrderEntity> get(@PathVariable("id") long id);
}
