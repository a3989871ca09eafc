/*
 * Holds an optional numeric range read from the JSON keys from and to.
 */
package com.fennotix.mirror.basic.web.dto.request;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fennotix.mirror.basic.web.validation.annotation.IRange;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * @Description 大的范围过滤
 */
public class BigDecimalFilter implements IRange, Serializable {

    /**
     * 开始
     */
    @JsonProperty("from")
    private BigDecimal from;

    /**
     * 结束
     */
    @JsonProperty("to")
    private BigDecimal to;

    /**
     * 具体业务判断是否有效
     *
     * @return 验证返回
     */
    @Override
    public boolean valid() {
        // Only a range with both ends set is checked; an open end is always valid. Equal bounds
        // pass, while from 10 to 5 fails because compareTo returns a positive value. compareTo
        // ignores scale, so 1.0 to 1.00 counts as equal.
        if (from != null && to != null) {
            return from.compareTo(to) <= 0;
        }
        return true;
    }

    @JsonProperty("from")
    public void setFrom(BigDecimal from) {
        this.from = from;
    }

    @JsonProperty("to")
    public void setTo(BigDecimal to) {
        this.to = to;
    }

    public BigDecimal getFrom() {
        return from;
    }

    public BigDecimal getTo() {
        return to;
    }
}
