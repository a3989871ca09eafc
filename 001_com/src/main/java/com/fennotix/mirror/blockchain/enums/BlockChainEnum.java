/*
 * Lists the supported chains, each with a lookup code, a display name, and the confirmation counts
 * required for deposits and for withdrawals. The code is the value exposed through IBaseEnum and
 * the key Jackson uses to turn a JSON string back into one of the seven constants.
 */
package com.fennotix.mirror.blockchain.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fennotix.mirror.basic.common.enums.IBaseEnum;

public enum BlockChainEnum implements IBaseEnum<String> {
    BTC_SEGWIT("btc","BTC(SegWit)", 1, 2),
    ETHEREUM("eth","Ethereum(ERC20)", 6, 64),
    ETHEREUM_CLASSIC("etc","Ethereum Classic", 70, 500),
    BNB_SMART_CHAIN("bsc","BNB Smart Chain(BEP20)", 15, 15),
    TRON("tron","Tron(TRC20)", 1, 1),
    HECO("heco", "Heco(HRC20)", 20, 20),
    OKEX("okex", "Okex(KIP20)", 20, 20),
    ;

    private String code;
    private String name;
    private Integer depositConfirmation;
    private Integer withdrawConfirmation;

    BlockChainEnum(String code, String name, Integer depositConfirmation, Integer withdrawConfirmation) {
        this.code = code;
        this.name = name;
        this.depositConfirmation = depositConfirmation;
        this.withdrawConfirmation = withdrawConfirmation;
    }

    /**
     * Jackson passes the raw JSON string here, and callers can use it the same way. It scans the
     * constants and matches codes exactly and case-sensitively, so "eth" gives ETHEREUM while
     * "ETH" or null gives null rather than an exception.
     */
    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public static BlockChainEnum get(String code) {
        if (code == null) {
            return null;
        }
        for (BlockChainEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }

    @Override
    public String getActualValue() {
        return code;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public Integer getDepositConfirmation() {
        return depositConfirmation;
    }

    public Integer getWithdrawConfirmation() {
        return withdrawConfirmation;
    }
}
