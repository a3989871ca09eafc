/*
 * Exposes the raw value an enum constant stands for.
 */
package com.fennotix.mirror.basic.common.enums;

public interface IBaseEnum<E> {
    E getActualValue();
}
