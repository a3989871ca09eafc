/*
 * Pairs a destination address with the amount sent to it, one output of a transaction being built.
 */
package com.fennotix.mirror.blockchain.btc.dto;

import java.math.BigDecimal;

public class BtcTxOutDTO {

    /**
     * 地址
     */
    private String address;

    /**
     * amount
     */
    private BigDecimal amount;

    public String getAddress() {
        return address;
    }

    /**
     * BigDecimal keeps the coin amount as an exact decimal, so no binary rounding enters it.
     */
    public BigDecimal getAmount() {
        return amount;
    }

    public void setAddress(final String address) {
        this.address = address;
    }

    public void setAmount(final BigDecimal amount) {
        this.amount = amount;
    }

    public BtcTxOutDTO() {
    }

    public BtcTxOutDTO(final String address, final BigDecimal amount) {
        this.address = address;
        this.amount = amount;
    }
}
