/*
 * On each run, logs the number of rows the order mapper counts with no filter; the sharding
 * context is never read, so every shard that runs it logs the same total.
 */
package com.fennotix.mirror.example.job;

import com.fennotix.mirror.basic.job.annotation.Job;
import com.fennotix.mirror.example.order.OrderMapper;

import javax.annotation.Resource;

import org.apache.shardingsphere.elasticjob.api.ShardingContext;
import org.apache.shardingsphere.elasticjob.simple.job.SimpleJob;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scheduled on ElasticJob as "orderCountJob" (the bean name), every 10 seconds.
 */
@Job(cron = "0/10 * * * * ?", registerAble = "true")
public class OrderCountJob implements SimpleJob {

    private static final Logger log = LoggerFactory.getLogger(OrderCountJob.class);

    @Resource
    private OrderMapper orderMapper;

    @Override
    public void execute(ShardingContext shardingContext) {
        // selectCount(null) passes no query wrapper, so the count covers every row of the mapped
        // table.
        log.info("orders so far: {}", orderMapper.selectCount(null));
    }
}
