/*
 * Persists aggregates by diffing each one's snapshot against its current root with JaVers and
 * turning the changes into MyBatis-Plus statements. save and batchSave produce per-object change
 * groups, and doSave sorts each group into an update, an insert or a delete. The matching mapper
 * is fetched from MybatisPlusMappersHolder by entity type. Updates run as the groups are visited,
 * inserts then run type by type in DomainBase.order() sequence, and deletes run last.
 */
package com.fennotix.mirror.basic.db.mybatis.repository;

import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.toolkit.LambdaUtils;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.core.toolkit.support.ColumnCache;
import com.google.common.collect.Lists;
import com.fennotix.mirror.basic.db.domain.Aggregate;
import com.fennotix.mirror.basic.db.domain.ComplexValue;
import com.fennotix.mirror.basic.db.domain.DomainBase;
import com.fennotix.mirror.basic.db.domain.DomainEntityMappingHolder;
import com.fennotix.mirror.basic.db.domain.value.ListValue;
import com.fennotix.mirror.basic.db.mybatis.EasyBaseMapper;
import com.fennotix.mirror.basic.db.mybatis.entity.IEntity;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.javers.common.reflection.ReflectionUtil;
import org.javers.core.ChangesByObject;
import org.javers.core.Javers;
import org.javers.core.JaversBuilder;
import org.javers.core.diff.Change;
import org.javers.core.diff.Diff;
import org.javers.core.diff.ListCompareAlgorithm;
import org.javers.core.diff.changetype.NewObject;
import org.javers.core.diff.changetype.ObjectRemoved;
import org.javers.core.diff.changetype.PropertyChange;
import org.javers.core.diff.changetype.container.CollectionChange;
import org.javers.core.metamodel.object.GlobalId;
import org.javers.core.metamodel.object.InstanceId;
import org.javers.core.metamodel.object.ValueObjectId;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

public interface RepositoryEnhance<T extends Serializable> {

    /**
     * Interface fields are implicitly static, so every repository shares this one JaVers instance,
     * which compares lists by Levenshtein distance.
     */
    Javers javers = JaversBuilder.javers().withListCompareAlgorithm(ListCompareAlgorithm.LEVENSHTEIN_DISTANCE).build();

    /**
     * 返回有修改的聚合根对象
     */
    default List<Aggregate<T>> batchSave(List<Aggregate<T>> aggregateList) {
        List<ChangesByObject> allChanges = Lists.newArrayList();
        List<Aggregate<T>> hasChangeAggregates = Lists.newArrayList();
        for (Aggregate<T> aggregate : aggregateList) {
            // Snapshot is the left side and root the right, so an object only in root yields
            // NewObject and one only in snapshot yields ObjectRemoved.
            Diff diff = javers().compare(aggregate.getSnapshot(), aggregate.getRoot());
            if (diff.hasChanges()) {
                allChanges.addAll(diff.groupByObject());
                hasChangeAggregates.add(aggregate);
            }
        }
        // All aggregates' changes go through one doSave, so new objects of the same type across
        // aggregates are inserted in one batch.
        doSave(allChanges);
        return hasChangeAggregates;
    }

    default Aggregate<T> save(Aggregate<T> aggregate) {
        Diff diff = javers().compare(aggregate.getSnapshot(), aggregate.getRoot());
        doSave(diff.groupByObject());
        // doSave still runs when there are no changes; the null return only tells the caller
        // nothing differed.
        return diff.hasChanges() ? aggregate : null;
    }

    default Javers javers() {
        return javers;
    }

    default void doSave(List<ChangesByObject> allChanges) {
        Map<String, List<Change>> insert = new HashMap<>();
        Map<String, List<Change>> remove = new HashMap<>();
        allChanges.forEach(changesByObject -> {
            // An object with any NewObject or ObjectRemoved change is inserted or removed whole,
            // and its property changes are not applied separately; inserts and removals are
            // grouped by JaVers type name.
            Change change = findNonUpdate(changesByObject);
            if (change == null) {
                doUpdate(changesByObject);
            } else if (isInsert(change)) {
                List list = insert.computeIfAbsent(change.getAffectedGlobalId().getTypeName(), k -> new ArrayList<>());
                list.add(change);
            } else {
                List list = remove.computeIfAbsent(change.getAffectedGlobalId().getTypeName(), k -> new ArrayList<>());
                list.add(change);
            }
        });
        doInsert(insert);
        doRemove(remove);
    }

    default void doInsert(Map<String, List<Change>> insert) {
        if (CollectionUtils.isEmpty(insert)) {
            return;
        }

        // Groups are ordered ascending by the order() of each group's first domain object, so a
        // type with order 1 is inserted, and gets its ids, before a type with order 2.
        List<List<Change>> typeChange = insert.values().stream().sorted(Comparator.comparing(e -> {
            DomainBase cls = (DomainBase) e.get(0).getAffectedObject().get();
            return cls.order();
        })).collect(Collectors.toList());
        typeChange.forEach(v -> {
            Change change = v.get(0);
            DomainBase cls = (DomainBase) change.getAffectedObject().get();
            EasyBaseMapper baseMapper = MybatisPlusMappersHolder.get().getMapper(cls.getEntityType());
            // A single new object uses a plain insert; several use insertBatchSomeColumn, after
            // which each domain object receives the id set on its own entity.
            if (v.size() == 1) {
                IEntity entity = cls.toEntity();
                baseMapper.insert(entity);
                cls.setIdAfterCreate(entity.getId());
            } else {
                Map<DomainBase, IEntity> entityMap = v.stream()
                        .map(item -> (DomainBase) item.getAffectedObject().get())
                        .collect(Collectors.toMap(p -> p, DomainBase::toEntity));
                baseMapper.insertBatchSomeColumn(Lists.newArrayList(entityMap.values()));
                entityMap.forEach((domain, mappedEntity) -> domain.setIdAfterCreate(mappedEntity.getId()));

            }
        });
    }

    default void doRemove(Map<String, List<Change>> remove) {
        if (CollectionUtils.isEmpty(remove)) {
            return;
        }
        remove.forEach((k, v) -> {
            Change change = v.get(0);
            DomainBase cls = (DomainBase) change.getAffectedObject().get();
            EasyBaseMapper baseMapper = MybatisPlusMappersHolder.get().getMapper(cls.getEntityType());
            // Each change's id comes from getEntityId, then all ids of one type are deleted in one
            // call.
            List<Object> ids = v.stream().map(RepositoryEnhance::getEntityId).collect(Collectors.toList());
            baseMapper.deleteBatchIds(ids);
        });
    }

    default void doUpdate(ChangesByObject byObject) {
        // Created lazily with the first PropertyChange that has a column, so an object with none
        // issues no UPDATE.
        UpdateWrapper wrapper = null;
        // Maps the JaVers type name to the entity class whose MyBatis-Plus column map and mapper
        // are used below.
        Type entityType = DomainEntityMappingHolder.get(byObject.getGlobalId().getTypeName());
        for (Change change : byObject.get()) {
            if (change instanceof PropertyChange) {
                PropertyChange valueChange = (PropertyChange) change;
                // Property names are matched to columns through LambdaUtils.formatKey; a property
                // with no mapped column is skipped.
                ColumnCache columnCache = LambdaUtils.getColumnMap((Class) entityType).get(LambdaUtils.formatKey(valueChange.getPropertyName()));
                if (columnCache == null) {
                    continue;
                }
                String column = columnCache.getColumn();
                if (wrapper == null) {
                    wrapper = Wrappers.update();
                    // The row is chosen by the id column equal to the changed object's id, or its
                    // owner's id for a value object.
                    wrapper.eq("id", getEntityId(valueChange));
                }
                if (valueChange instanceof CollectionChange) {
                    CollectionChange<?> collectionChange = (CollectionChange) valueChange;
                    // A collection change writes the whole new collection, wrapped in a ListValue,
                    // not just the added or removed elements.
                    handleComplexValueChange(column, new ListValue<>(collectionChange.getRight()), wrapper);
                } else {
                    Object right = valueChange.getRight();
                    if (right instanceof ComplexValue) {
                        ComplexValue complexValue = (ComplexValue) right;
                        handleComplexValueChange(column, complexValue, wrapper);
                    } else {
                        wrapper.set(column, valueChange.getRight());
                    }
                }
            }
        }
        if (wrapper != null) {
            BaseMapper baseMapper = MybatisPlusMappersHolder.get().getMapper(entityType);
            // A freshly constructed instance of the entity type is passed as the entity argument;
            // the columns to set were collected in the wrapper.
            baseMapper.update(ReflectionUtil.newInstance((Class) entityType), wrapper);
        }
    }

    /**
     * A non-empty mapping() is passed to wrapper.set along with the value itself; otherwise the
     * column is set to the result of convert().
     */
    default void handleComplexValueChange(String column, ComplexValue complexValue, UpdateWrapper wrapper) {
        String mapping = complexValue.mapping();
        if (StringUtils.hasLength(mapping)) {
            wrapper.set(column, complexValue, mapping);
        } else {
            wrapper.set(column, complexValue.convert());
        }
    }

    /**
     * An InstanceId yields its own cdoId; any other id is cast to ValueObjectId and yields its
     * owner's cdoId, so other GlobalId kinds throw ClassCastException.
     */
    static Object getEntityId(Change valueChange) {
        GlobalId affectedGlobalId = valueChange.getAffectedGlobalId();
        if (affectedGlobalId instanceof InstanceId) {
            InstanceId instanceId = (InstanceId) affectedGlobalId;
            return instanceId.getCdoId();
        }
        return ((InstanceId) ((ValueObjectId) valueChange.getAffectedGlobalId()).getOwnerId()).getCdoId();
    }

    /**
     * Returns one NewObject or ObjectRemoved change from the group, or null when the group holds
     * only other changes.
     */
    static Change findNonUpdate(ChangesByObject change) {
        return change.get().stream().filter(item -> isInsert(item) || isDelete(item)).findAny().orElse(null);
    }

    static boolean isInsert(Change change) {
        return change instanceof NewObject;
    }

    static boolean isDelete(Change change) {
        return change instanceof ObjectRemoved;
    }
}
