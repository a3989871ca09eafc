/*
 * Describes one sort entry, a field name and a direction read from sort_by and sort_type, and
 * checks a list of entries against the fields a caller allows.
 */
package com.fennotix.mirror.basic.web.dto.request;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fennotix.mirror.basic.common.code.CommonStatusCode;
import com.fennotix.mirror.basic.web.exception.BusinessException;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 排序
 */
public class Sort implements Serializable {

    @JsonProperty("sort_by")
    private String sortBy;

    @JsonProperty("sort_type")
    private SortType sortType;

    /**
     * A missing sort_type counts as ascending. JsonIgnore keeps this derived flag out of
     * serialized output.
     */
    @JsonIgnore
    public Boolean isAsc() {
        return null == sortType || sortType.equals(SortType.ASC);
    }

    /**
     * 检测传入排序参数与可排序列表是否匹配 传入的排序信息必须在可排序列表中存在字段，否则直接throw异常
     *
     * @param sortList   入参排序对象集合
     * @param params 标准参数
     */
    public static void checkSortBy(List<Sort> sortList, List<String> params) {

        // A null or empty list passes. Otherwise each entry needs a non-blank sortBy found exactly
        // in params: with params [name, age], sort_by id or Name is rejected. Both failures throw
        // the same INVALID_ARGUMENT error. params must be non-null once the list has entries.
        if (CollectionUtils.isNotEmpty(sortList)) {
            for (Sort sort : sortList) {
                String sortBy = sort.getSortBy();
                if (StringUtils.isBlank(sortBy)) {
                    throw new BusinessException(CommonStatusCode.INVALID_ARGUMENT.args("排序字段"));
                }
                if (!params.contains(sortBy)) {
                    throw new BusinessException(CommonStatusCode.INVALID_ARGUMENT.args("排序字段"));
                }
            }
        }
    }

    @JsonProperty("sort_by")
    public void setSortBy(final String sortBy) {
        this.sortBy = sortBy;
    }

    @JsonProperty("sort_type")
    public void setSortType(final SortType sortType) {
        this.sortType = sortType;
    }

    public String getSortBy() {
        return sortBy;
    }

    public SortType getSortType() {
        return sortType;
    }

}
