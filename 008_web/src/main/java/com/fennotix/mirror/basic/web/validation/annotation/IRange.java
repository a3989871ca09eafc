/*
 * Range parameter that reports through valid() whether its bounds are acceptable.
 */
package com.fennotix.mirror.basic.web.validation.annotation;

/**
 * 范围类参数, 由具体业务判断是否有效
 */
public interface IRange {

    boolean valid();
}
