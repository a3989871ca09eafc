/*
 * Integration tests of RepositoryEnhance.save and batchSave on the Order aggregate. Each test
 * checks the exact SQL that DbTestApp records, and then the stored rows. An aggregate from
 * createEmptyAggregate is written as inserts. One loaded through createAggregate is compared with
 * its loaded state, so only differences become SQL: changed columns are updated, new children
 * inserted and removed children logically deleted, with updates first, then inserts, then deletes.
 * SQL is cleared before each test and after each load.
 */
package com.fennotix.mirror.basic.db.mybatis;

import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.fennotix.mirror.basic.db.DbTestApp;
import com.fennotix.mirror.basic.db.domain.Aggregate;
import com.fennotix.mirror.basic.db.domain.AggregateFactory;
import com.fennotix.mirror.basic.db.domain.value.ListValue;
import com.fennotix.mirror.basic.db.model.Model.Address;
import com.fennotix.mirror.basic.db.model.Model.Contact;
import com.fennotix.mirror.basic.db.model.Model.Item;
import com.fennotix.mirror.basic.db.model.Model.ItemEntity;
import com.fennotix.mirror.basic.db.model.Model.ItemMapper;
import com.fennotix.mirror.basic.db.model.Model.Order;
import com.fennotix.mirror.basic.db.model.Model.OrderEntity;
import com.fennotix.mirror.basic.db.model.Model.OrderMapper;
import com.fennotix.mirror.basic.db.mybatis.repository.RepositoryEnhance;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import static com.fennotix.mirror.basic.db.DbTestApp.SQL;
import static org.assertj.core.api.Assertions.assertThat;

@SpringBootTest(classes = DbTestApp.class)
class AggregateSaveTest {

    @Autowired
    private OrderMapper orderMapper;
    @Autowired
    private ItemMapper itemMapper;

    /**
     * An empty anonymous subclass whose generic superclass names Order; it is built directly, not
     * injected by Spring.
     */
    private final RepositoryEnhance<Order> repository = new RepositoryEnhance<Order>() {
    };

    @BeforeEach
    void clearSql() {
        SQL.clear();
    }

    private static Address address(String city) {
        Address address = new Address();
        address.setCity(city);
        address.setStreet("Main 1");
        return address;
    }

    /**
     * New objects carry placeholder ids (Javers needs one); the database generates the real ones.
     */
    private Order saveNew(String... skus) {
        Order order = new Order();
        // Placeholders are distinct, for example skus x and y get -10 and -11, so children can be
        // told apart until the generated ids replace them.
        order.setId(-1L);
        order.setName("first");
        order.setAmount(3);
        order.setContact(new Contact());
        order.getContact().setPhone("555");
        order.setTags(new ListValue<>(List.of("a", "b")));
        order.setAddress(address("Oslo"));
        for (int i = 0; i < skus.length; i++) {
            order.getItems().add(Item.of(-10L - i, skus[i]));
        }
        // With nothing loaded, every object counts as new; save returns the same aggregate after
        // writing.
        Aggregate<Order> aggregate = AggregateFactory.createEmptyAggregate(order);
        assertThat(repository.save(aggregate)).isSameAs(aggregate);
        return order;
    }

    private Aggregate<Order> load(long id) {
        // Sorting by id keeps items in insertion order, which lets removedObjectIsDeletedById use
        // index 1 for "drop".
        List<ItemEntity> items = itemMapper.selectList(Wrappers.<ItemEntity>query().eq("order_id", id).orderByAsc("id"));
        Aggregate<Order> aggregate = AggregateFactory.createAggregate(Order.of(orderMapper.selectById(id), items));
        // Cleared so the selects made while loading are not counted as save SQL.
        SQL.clear();
        return aggregate;
    }

    private List<String> skus(long orderId) {
        // Logically deleted rows are skipped by the standard select.
        return itemMapper.selectList(Wrappers.<ItemEntity>query().eq("order_id", orderId))
                .stream().map(ItemEntity::getSku).toList();
    }

    @Test
    void newAggregateInsertsRootThenItemsInOneBatchWithGeneratedIdsHandedBack() {
        Order order = saveNew("x", "y");

        // lower order() first, so the items' order_id is the order's generated id
        assertThat(SQL).hasSize(2);
        assertThat(SQL.get(0)).startsWith("INSERT INTO t_order");
        // A single "VALUES" proves both items went in one multi-row insert.
        assertThat(SQL.get(1)).startsWith("INSERT INTO t_item").containsOnlyOnce("VALUES");
        assertThat(order.getId()).isPositive();
        List<Long> itemIds = order.getItems().stream().map(Item::getId).toList();
        assertThat(itemIds).allMatch(id -> id > 0).doesNotHaveDuplicates();
        assertThat(itemMapper.selectList(Wrappers.<ItemEntity>query().eq("order_id", order.getId())))
                .extracting(ItemEntity::getId).containsExactlyInAnyOrderElementsOf(itemIds);
    }

    @Test
    void valuesAreStoredAsJsonAndReadBack() {
        Order order = saveNew();
        OrderEntity row = orderMapper.selectById(order.getId());
        assertThat(row.getTags()).isInstanceOf(ListValue.class).containsExactly("a", "b");
        assertThat(row.getAddress()).isEqualTo(address("Oslo"));

        Aggregate<Order> aggregate = load(order.getId());
        // The loaded ListValue is changed in place, and the save still detects it.
        aggregate.getRoot().getTags().add("c");
        aggregate.getRoot().setAddress(address("Bergen"));
        repository.save(aggregate);

        // Reads the raw column, which holds the JSON array text.
        assertThat(orderMapper.selectObjs(Wrappers.<OrderEntity>query().select("tags").eq("id", order.getId())))
                .containsExactly("[\"a\",\"b\",\"c\"]");
        row = orderMapper.selectById(order.getId());
        assertThat(row.getTags()).containsExactly("a", "b", "c");
        assertThat(row.getAddress()).isEqualTo(address("Bergen"));
    }

    @Test
    void changedPropertyUpdatesOnlyItsColumn() {
        long id = saveNew().getId();
        Aggregate<Order> aggregate = load(id);
        // changed by someone else after loading: must survive
        orderMapper.update(null, Wrappers.<OrderEntity>update().set("amount", 9).eq("id", id));
        aggregate.getRoot().setName("renamed");
        // Drops the UPDATE made by the line above, so only the save's statements remain.
        SQL.clear();

        assertThat(repository.save(aggregate)).isSameAs(aggregate);

        // Only the changed column appears in SET, which is why the amount of 9 written meanwhile
        // survives.
        assertThat(SQL).containsExactly("UPDATE t_order SET name=? WHERE (id = ?)");
        OrderEntity row = orderMapper.selectById(id);
        assertThat(row.getName()).isEqualTo("renamed");
        assertThat(row.getAmount()).isEqualTo(9);
    }

    @Test
    void unchangedAggregateIssuesNoSqlAndBatchSaveReturnsOnlyChanged() {
        long id = saveNew("x").getId();
        Aggregate<Order> same = load(id);
        Aggregate<Order> changed = load(id);
        changed.getRoot().setAmount(5);

        // With no differences, save returns null and sends nothing; batchSave returns only the
        // aggregates it wrote.
        assertThat(repository.save(same)).isNull();
        assertThat(SQL).isEmpty();
        assertThat(repository.batchSave(List.of(same, changed))).containsExactly(changed);
        assertThat(SQL).containsExactly("UPDATE t_order SET amount=? WHERE (id = ?)");
    }

    @Test
    void updatesRunFirstThenInsertsThenDeletes() {
        long id = saveNew("keep", "drop").getId();
        Aggregate<Order> aggregate = load(id);
        Order root = aggregate.getRoot();
        root.setName("mixed");
        root.getItems().removeIf(item -> item.getSku().equals("drop"));
        // -1 differs from every loaded id, which are positive, so the item counts as new.
        Item added = Item.of(-1L, "new");
        // Set by hand because the order already exists; setIdAfterCreate runs only when the order
        // is created.
        added.setOrderId(id);
        root.getItems().add(added);

        repository.save(aggregate);

        // the new item's own property changes go in its insert, not as updates
        assertThat(SQL).hasSize(3);
        assertThat(SQL.get(0)).isEqualTo("UPDATE t_order SET name=? WHERE (id = ?)");
        assertThat(SQL.get(1)).startsWith("INSERT INTO t_item");
        // The delete is a logic delete, so it appears as an UPDATE of the deleted flag.
        assertThat(SQL.get(2)).startsWith("UPDATE t_item SET deleted=1");
        assertThat(added.getId()).isPositive();
        assertThat(skus(id)).containsExactlyInAnyOrder("keep", "new");
    }

    @Test
    void removedObjectIsDeletedById() {
        Order order = saveNew("keep", "drop");
        Aggregate<Order> aggregate = load(order.getId());
        aggregate.getRoot().getItems().removeIf(item -> item.getSku().equals("drop"));

        repository.save(aggregate);

        // the order's item list has no column: only the delete runs
        assertThat(SQL).singleElement().asString().startsWith("UPDATE t_item SET deleted=1 WHERE id IN");
        assertThat(skus(order.getId())).containsExactly("keep");
        // order still holds the ids handed back at insert; the standard selectById skips the
        // flagged row and returns null.
        assertThat(itemMapper.selectById(order.getItems().get(1).getId())).isNull();
    }

    @Test
    void removedValueObjectClearsItsColumnInTheOwnersRow() {
        long id = saveNew().getId();
        // A second order with the same phone shows the clearing UPDATE touched only the owner's
        // row.
        long other = saveNew().getId();
        Aggregate<Order> aggregate = load(id);
        aggregate.getRoot().setContact(null);

        repository.save(aggregate);

        // the contact has no id of its own: the owner's id picks the row
        assertThat(SQL).containsExactly("UPDATE t_order SET phone=? WHERE (id = ?)");
        assertThat(orderMapper.selectById(id).getPhone()).isNull();
        assertThat(orderMapper.selectById(other).getPhone()).isEqualTo("555");
    }

}
