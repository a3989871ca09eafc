/*
 * Lets a task supply the name that TaskProxy uses in its log setup.
 */
package com.fennotix.mirror.basic.jub.concurrent.executor;

/**
 * @Description 扩展，方便定制被代理的类属性
 */
public interface ITaskCallableExtra{

    default String getName(){
        return TaskProxy.SUB_TASK;
    }
}
