/*
 * Caches, per domain class name, the entity type resolved from a DomainBase subclass, creating one
 * instance of that class on the first lookup.
 */
package com.fennotix.mirror.basic.db.domain;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DomainEntityMappingHolder {
    //todo 直接在构造时注册进来
    // 每个domain对象只有一个实例化对象, 且一般都需要entity转换, 因此直接在构造方法注册即可
    private static final Map<String, Type> MAP = new ConcurrentHashMap<>();

    private DomainEntityMappingHolder() {
    }


    public static Type get(String typeName) {
        // On a miss the class is loaded by name, its first declared constructor is invoked with no
        // arguments, and the resulting entityType is stored.
        if (!MAP.containsKey(typeName)) {
            try {
                Class<?> clazz = Class.forName(typeName);
                DomainBase domainBase = (DomainBase) clazz.getDeclaredConstructors()[0].newInstance();
                Type type = domainBase.getEntityType();
                MAP.put(typeName, type);
            } catch (Exception e) {
                // An unknown class, a constructor that needs arguments, or a class that is not a
                // DomainBase all surface as IllegalArgumentException.
                throw new IllegalArgumentException(e);
            }
        }
        return MAP.get(typeName);
    }

}
