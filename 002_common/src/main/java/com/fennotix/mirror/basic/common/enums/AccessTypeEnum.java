/*
 * Groups gateway type codes into two access kinds. OUTER covers gw-type values 1 to 4, and INNER
 * covers the RPC value 0. getActualValue gives the kind's own code.
 */
package com.fennotix.mirror.basic.common.enums;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * @className: AccessTypeEnum
 */
public enum AccessTypeEnum implements IBaseEnum<String> {
    /**
     * The lists match the GW_TYP values in SessionContextConstants, so a gw-type header can be
     * checked with getGwType().contains(value).
     */
    OUTER("1", Lists.newArrayList("1", "2", "3", "4")),
    INNER("0", Lists.newArrayList("0")),
    ;

    private String code;

    private List<String> gwType;

    AccessTypeEnum(String code, List<String> gwType) {
        this.code = code;
        this.gwType = gwType;
    }


    public List<String> getGwType() {
        return gwType;
    }

    @Override
    public String getActualValue() {
        return code;
    }
}
