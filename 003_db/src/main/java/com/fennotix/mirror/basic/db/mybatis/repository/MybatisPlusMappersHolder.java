/*
 * Builds at startup a static map from each entity type to the EasyBaseMapper serving it, by
 * unwrapping the injected MyBatis-Plus mapper proxies. Spring initializes its own instance while
 * get() returns a separate static one; both read the static map that init fills.
 */
package com.fennotix.mirror.basic.db.mybatis.repository;

import com.baomidou.mybatisplus.core.override.MybatisMapperProxy;
import com.fennotix.mirror.basic.db.mybatis.EasyBaseMapper;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.springframework.stereotype.Component;
import org.springframework.util.ReflectionUtils;

/**
 * mybatisplus 实体repo缓存
 */
@Component
public class MybatisPlusMappersHolder {

    private static final MybatisPlusMappersHolder mybatisPlusMappersHolder = new MybatisPlusMappersHolder();

    private MybatisPlusMappersHolder() {
    }

    @Resource
    private List<EasyBaseMapper> mappers;

    private static Map<Type, EasyBaseMapper> mapperMap;

    @PostConstruct
    public void init() {
        Field field = ReflectionUtils.findField(MybatisMapperProxy.class, "mapperInterface");
        assert field != null;
        ReflectionUtils.makeAccessible(field);
        // Example: a mapper interface declared as FooMapper extends EasyBaseMapper<FooEntity> is
        // keyed by FooEntity; two mappers for one entity type make toMap throw
        // IllegalStateException.
        mapperMap = mappers.stream().collect(Collectors.toMap(mapper -> {
            MybatisMapperProxy mybatisMapperProxy = (MybatisMapperProxy) Proxy.getInvocationHandler(mapper);
            Class inter = (Class) ReflectionUtils.getField(field, mybatisMapperProxy);
            return ((ParameterizedType) inter.getGenericInterfaces()[0]).getActualTypeArguments()[0];
        }, Function.identity()));
    }

    public EasyBaseMapper getMapper(Type c) {
        // Returns null for an unmapped type, and throws NullPointerException if called before init
        // has run.
        return mapperMap.get(c);
    }

    public static MybatisPlusMappersHolder get() {
        return mybatisPlusMappersHolder;
    }
}
