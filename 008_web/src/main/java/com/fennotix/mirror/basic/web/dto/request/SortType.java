/*
 * Sort direction, serialized as its number: ASC is 1 and DESC is 2.
 */
package com.fennotix.mirror.basic.web.dto.request;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * 排序类型
 */
public enum SortType {

    ASC(1), DESC(2);

    private Integer value;

    SortType(Integer value) {
        this.value = value;
    }

    @JsonCreator
    public static SortType getType(int value) {

        // Looks up an incoming JSON number linearly. Any other value, such as 3, returns null,
        // which Sort.isAsc treats as ascending.
        for (SortType item : SortType.values()) {
            if (item.getValue() == value) {
                return item;
            }
        }

        return null;

    }

    @JsonValue
    public Integer getValue() {
        return this.value;
    }
}
