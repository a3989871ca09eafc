/*
 * Defines an aggregate with Order as root and Item as children. Each domain class is built from
 * rows with of, mapped back with toEntity, receives its generated id through setIdAfterCreate, and
 * reports order() as its rank when saved (0 for the root, 1 for items). OrderEntity keeps the
 * contact's phone in its own column and stores tags and address as JSON through type handlers.
 * ItemEntity has a logic delete column. Both mappers extend EasyBaseMapper, which supplies the
 * extra statements.
 */
package com.fennotix.mirror.basic.db.model;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableLogic;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fennotix.mirror.basic.db.domain.ComplexValue;
import com.fennotix.mirror.basic.db.domain.DomainBase;
import com.fennotix.mirror.basic.db.domain.value.ListValue;
import com.fennotix.mirror.basic.db.mybatis.EasyBaseMapper;
import com.fennotix.mirror.basic.db.mybatis.entity.AuditedEntity;
import com.fennotix.mirror.basic.db.mybatis.entity.CreatedEntity;
import com.fennotix.mirror.basic.db.mybatis.handler.JacksonTypeHandler;
import com.fennotix.mirror.basic.db.mybatis.handler.ListValueBaseTypeHandler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;
import org.javers.core.metamodel.annotation.Id;
import org.javers.core.metamodel.annotation.Value;

/**
 * A user's aggregate: an order (root) with items, a contact value object kept in the order's
 * row, and JSON columns.
 */
public final class Model {

    private Model() {
    }

    public interface OrderMapper extends EasyBaseMapper<OrderEntity> {
    }

    public interface ItemMapper extends EasyBaseMapper<ItemEntity> {
    }

    /**
     * The anonymous TypeReference keeps the full type ListValue<String>, so Jackson knows the
     * element type that erasure would otherwise lose.
     */
    public static class TagsHandler extends ListValueBaseTypeHandler<String> {
        @Override
        protected TypeReference<ListValue<String>> specificType() {
            return new TypeReference<ListValue<String>>() {
            };
        }
    }

    /**
     * autoResultMap makes the field type handlers apply when rows are read, not only when they are
     * written.
     */
    @Getter
    @Setter
    @TableName(value = "t_order", autoResultMap = true)
    public static class OrderEntity extends CreatedEntity<Long> {
        private String name;
        private Integer amount;
        /**
         * The single field of Contact lives here; Contact has no table of its own.
         */
        private String phone;
        @TableField(typeHandler = TagsHandler.class)
        private ListValue<String> tags;
        @TableField(typeHandler = JacksonTypeHandler.class)
        private Address address;
    }

    @Getter
    @Setter
    @TableName("t_item")
    public static class ItemEntity extends AuditedEntity<Long> {
        private Long orderId;
        private String sku;
        /**
         * Deleting sets this column instead of removing the row, and standard selects skip flagged
         * rows.
         */
        @TableLogic
        private Integer deleted;
    }

    @Value
    @Data
    public static class Address implements ComplexValue, Serializable {
        private String city;
        private String street;
    }

    @Data
    public static class Contact implements Serializable {
        private String phone;
    }

    @Getter
    @Setter
    public static class Order extends DomainBase<Long, OrderEntity> implements Serializable {
        /**
         * Javers identity: new objects need a placeholder value here before they are saved.
         */
        @Id
        private Long id;
        private String name;
        private Integer amount;
        private Contact contact;
        private ListValue<String> tags;
        private Address address;
        private List<Item> items = new ArrayList<>();

        /**
         * A null phone gives a null contact, and toEntity maps a null contact back to a null
         * phone, so removing the contact clears the column.
         */
        public static Order of(OrderEntity entity, List<ItemEntity> itemEntities) {
            Order order = new Order();
            order.id = entity.getId();
            order.name = entity.getName();
            order.amount = entity.getAmount();
            if (entity.getPhone() != null) {
                order.contact = new Contact();
                order.contact.setPhone(entity.getPhone());
            }
            order.tags = entity.getTags();
            order.address = entity.getAddress();
            // Items keep the order of itemEntities, which load sorts by id.
            order.items = itemEntities.stream().map(e -> Item.of(e.getId(), e.getSku())).collect(Collectors.toList());
            order.items.forEach(item -> item.setOrderId(order.id));
            return order;
        }

        @Override
        public OrderEntity toEntity() {
            OrderEntity entity = new OrderEntity();
            entity.setName(name);
            entity.setAmount(amount);
            entity.setPhone(contact == null ? null : contact.getPhone());
            entity.setTags(tags);
            entity.setAddress(address);
            return entity;
        }

        // The generated id reaches the items, which are inserted after the order.
        @Override
        public void setIdAfterCreate(Long id) {
            this.id = id;
            items.forEach(item -> item.setOrderId(id));
        }

        @Override
        public int order() {
            // Lower than Item's 1, so the order row is inserted before the items that need its id.
            return 0;
        }
    }

    @Getter
    @Setter
    public static class Item extends DomainBase<Long, ItemEntity> implements Serializable {
        @Id
        private Long id;
        private Long orderId;
        private String sku;

        public static Item of(Long id, String sku) {
            Item item = new Item();
            item.id = id;
            item.sku = sku;
            return item;
        }

        @Override
        public ItemEntity toEntity() {
            ItemEntity entity = new ItemEntity();
            // The item row references its order through orderId, set by of or by the order's
            // setIdAfterCreate.
            entity.setOrderId(orderId);
            entity.setSku(sku);
            return entity;
        }

        @Override
        public void setIdAfterCreate(Long id) {
            this.id = id;
        }

        @Override
        public int order() {
            // Runs after the order, which returns 0.
            return 1;
        }
    }
}
