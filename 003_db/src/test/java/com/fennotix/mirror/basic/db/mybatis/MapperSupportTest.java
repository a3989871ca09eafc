/*
 * Tests what the db module adds to every EasyBaseMapper: audit columns filled from the clock and
 * the session user on insert and update unless already set, and the batch insert and
 * without-delete selects registered by EasySqlInjector. cleanSession clears the session user after
 * each test.
 */
package com.fennotix.mirror.basic.db.mybatis;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.fennotix.mirror.basic.common.context.SessionContext;
import com.fennotix.mirror.basic.db.DbTestApp;
import com.fennotix.mirror.basic.db.model.Model.ItemEntity;
import com.fennotix.mirror.basic.db.model.Model.ItemMapper;
import com.fennotix.mirror.basic.db.model.Model.OrderEntity;
import com.fennotix.mirror.basic.db.model.Model.OrderMapper;

import java.time.LocalDateTime;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import static org.assertj.core.api.Assertions.assertThat;

@SpringBootTest(classes = DbTestApp.class)
class MapperSupportTest {

    @Autowired
    private OrderMapper orderMapper;
    @Autowired
    private ItemMapper itemMapper;

    @AfterEach
    void cleanSession() {
        SessionContext.clean();
    }

    private long newOrder() {
        OrderEntity order = new OrderEntity();
        // An empty order row, used only for its generated id.
        orderMapper.insert(order);
        return order.getId();
    }

    private ItemEntity item(long orderId, String sku) {
        ItemEntity item = new ItemEntity();
        item.setOrderId(orderId);
        item.setSku(sku);
        return item;
    }

    @Test
    void auditFieldsAreFilledFromClockAndSessionUserKeepingSetValues() {
        SessionContext.newInstance().setUserId(7L);
        // One second of slack below the insert, so the isAfter check does not depend on clock
        // precision.
        LocalDateTime start = LocalDateTime.now().minusSeconds(1);
        long orderId = newOrder();
        ItemEntity filled = item(orderId, "a");
        ItemEntity preset = item(orderId, "b");
        // A createBy set beforehand must survive the fill.
        preset.setCreateBy(3L);
        itemMapper.insert(filled);
        itemMapper.insert(preset);

        ItemEntity row = itemMapper.selectById(filled.getId());
        assertThat(row.getCreateBy()).isEqualTo(7L);
        assertThat(row.getCreateTime()).isAfter(start);
        // Insert fills only the create fields.
        assertThat(row.getUpdateTime()).isNull();
        assertThat(itemMapper.selectById(preset.getId()).getCreateBy()).isEqualTo(3L);

        // A new session user, so update fields can be told apart from create fields.
        SessionContext.newInstance().setUserId(8L);
        row.setSku("a2");
        // row was read back with createBy 7, and the update keeps it, as checked below.
        itemMapper.updateById(row);
        // An updateBy set beforehand wins over the session user 8.
        preset.setUpdateBy(5L);
        itemMapper.updateById(preset);

        ItemEntity updated = itemMapper.selectById(filled.getId());
        assertThat(updated.getUpdateBy()).isEqualTo(8L);
        assertThat(updated.getUpdateTime()).isAfterOrEqualTo(row.getCreateTime());
        assertThat(updated.getCreateBy()).isEqualTo(7L);
        assertThat(itemMapper.selectById(preset.getId()).getUpdateBy()).isEqualTo(5L);
    }

    @Test
    void withoutDeleteSelectsReturnLogicallyDeletedRows() {
        long orderId = newOrder();
        List<ItemEntity> items = Stream.of("a", "b", "c").map(sku -> item(orderId, sku)).toList();
        // Returns the row count, 3, and hands the generated ids back, which deleteById then uses.
        assertThat(itemMapper.insertBatchSomeColumn(items)).isEqualTo(3);
        // Logic delete: row "a" stays in place with deleted set.
        itemMapper.deleteById(items.get(0).getId());
        QueryWrapper<ItemEntity> byOrder = Wrappers.<ItemEntity>query().eq("order_id", orderId).orderByAsc("id");

        assertThat(itemMapper.selectList(byOrder)).extracting(ItemEntity::getSku).containsExactly("b", "c");
        // In id order the flags read 1, 0, 0, so the flagged row is returned as well.
        assertThat(itemMapper.selectListWithoutDelete(byOrder)).extracting(ItemEntity::getDeleted).containsExactly(1, 0, 0);
        // Page 1 of size 2 holds a and b; the total of 3 counts the deleted row, while the
        // standard selectPage counts 2.
        Page<ItemEntity> page = itemMapper.selectPageWithoutDelete(new Page<>(1, 2), byOrder);
        assertThat(page.getTotal()).isEqualTo(3);
        assertThat(page.getRecords()).extracting(ItemEntity::getSku).containsExactly("a", "b");
        assertThat(itemMapper.selectPage(new Page<>(1, 2), byOrder).getTotal()).isEqualTo(2);
        // A null wrapper leaves no where clause at all, so rows of every order come back; contains
        // is used because other tests share the table.
        assertThat(itemMapper.selectListWithoutDelete(null)).extracting(ItemEntity::getId).contains(items.get(0).getId());
    }

}
