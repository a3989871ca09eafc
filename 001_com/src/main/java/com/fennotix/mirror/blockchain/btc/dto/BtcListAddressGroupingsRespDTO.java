package com.fennotix.mirror.blockchain.btc.dto;

import java.math.BigDecimal;

/**
 * One [address, amount, label] entry of listaddressgroupings, the label only when the node sent
 * one.
 */
public class BtcListAddressGroupingsRespDTO {

    /**
     * 地址
     */
    private String address;

    /**
     * 余额, in BTC
     */
    private BigDecimal amount;

    /**
     * label
     */
    private String label;

    public String getAddress() {
        return address;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public String getLabel() {
        return label;
    }

    public void setAddress(final String address) {
        this.address = address;
    }

    public void setAmount(final BigDecimal amount) {
        this.amount = amount;
    }

    public void setLabel(final String label) {
        this.label = label;
    }
}
