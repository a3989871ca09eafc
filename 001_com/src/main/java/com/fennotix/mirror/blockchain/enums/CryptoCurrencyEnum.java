/*
 * Catalogues each currency offered on a particular chain. The same symbol, such as BTC, USDT, ETH
 * or ETC, appears under several chains, and each constant is told apart by its unique code and by
 * the BlockChainEnum it points to. Every entry carries a minimum deposit amount and a minimum
 * withdrawal amount. A token entry also carries its contract address, and a null contract marks
 * the chain's native coin. get resolves a code back to its constant, both for Jackson and for
 * callers.
 */
package com.fennotix.mirror.blockchain.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fennotix.mirror.basic.common.enums.IBaseEnum;

import java.math.BigDecimal;

import static com.fennotix.mirror.blockchain.enums.BlockChainEnum.BNB_SMART_CHAIN;
import static com.fennotix.mirror.blockchain.enums.BlockChainEnum.BTC_SEGWIT;
import static com.fennotix.mirror.blockchain.enums.BlockChainEnum.ETHEREUM;
import static com.fennotix.mirror.blockchain.enums.BlockChainEnum.ETHEREUM_CLASSIC;
import static com.fennotix.mirror.blockchain.enums.BlockChainEnum.TRON;

public enum CryptoCurrencyEnum implements IBaseEnum<String> {
    ETHEREUM_ETH("ethereum-eth","ETH", ETHEREUM, new BigDecimal("0.00000001"), new BigDecimal("0.00000001"), null),
    ETHEREUM_USDT("ethereum-usdt","USDT", ETHEREUM, new BigDecimal("0.00000001"), new BigDecimal("0.00000001"), "0xdac17f958d2ee523a2206206994597c13d831ec7"),
    ETHEREUM_BTC("ethereum-btc", "BTC", ETHEREUM,new BigDecimal("0.00000001"), new BigDecimal("0.00000001"), "0x9be89d2a4cd102d8fecc6bf9da793be995c22541"),
    BTC_SEGWIT_BTC("btc-segWit-btc", "BTC", BTC_SEGWIT,new BigDecimal("0.00000001"), new BigDecimal("0.00000001"), null),
    ETHEREUM_CLASSIC_ETC("ethereum-classic-etc", "ETC", ETHEREUM_CLASSIC,new BigDecimal("0.00000001"), new BigDecimal("0.00000001"),null),
    /**
     * The Tron entries use larger minimums: 0.99 for TRX and 0.01 for USDT. Most other entries use
     * 0.00000001.
     */
    TRON_TRX("tron-trx", "TRX", TRON,new BigDecimal("0.99"), new BigDecimal("0.99"), null),
    TRON_USDT("tron-usdt","USDT", TRON,new BigDecimal("0.01"), new BigDecimal("0.01"), "TR7NHqjeKQxGTCi8q8ZY4pL8otSzgjLj6t"),
    BNB_SMART_CHAIN_BNB("bnb-smart-chain-bnb", "BNB", BNB_SMART_CHAIN,new BigDecimal("0.00000001"), new BigDecimal("0.00000001"), null),
    BNB_SMART_CHAIN_BTC("bnb-smart-chain-btc", "BTC", BNB_SMART_CHAIN,new BigDecimal("0.00000001"), new BigDecimal("0.00000001"), "0x7130d2a12b9bcbfae4f2634d864a1ee1ce3ead9c"),
    BNB_SMART_CHAIN_ETH("bnb-smart-chain-eth", "ETH", BNB_SMART_CHAIN,new BigDecimal("0.00000001"), new BigDecimal("0.00000001"), "0x2170ed0880ac9a755fd29b2688956bd959f933f8"),
    BNB_SMART_CHAIN_ETC("bnb-smart-chain-etc", "ETC", BNB_SMART_CHAIN,new BigDecimal("0.00000001"), new BigDecimal("0.00000001"), "0x3d6545b08693dae087e957cb1180ee38b9e3c25e"),
    /**
     * This is the only entry whose two minimums differ: 0.01 to deposit but 0.00000001 to
     * withdraw.
     */
    BNB_SMART_CHAIN_USDT("bnb-smart-chain-usdt","USDT", BNB_SMART_CHAIN,new BigDecimal("0.01"), new BigDecimal("0.00000001"), "0x55d398326f99059ff775485246999027b3197955");
    ;

    private String code;
    private String name;
    /**
     * Links the currency to the chain whose code and confirmation counts belong with this entry.
     */
    private BlockChainEnum blockChain;
    /**
     * Minimums are whole-coin amounts built from decimal strings, so BigDecimal keeps the exact
     * scale. For example, 0.00000001 is one hundred-millionth of a coin.
     */
    private BigDecimal minDepositAmount;
    private BigDecimal minWithdrawAmount;
    /**
     * Token contract on blockChain, or null for the native coin. This fits the rule in
     * EtcWallet.transfer, where a blank contract means a native transfer.
     */
    private String contract;

    CryptoCurrencyEnum(String code, String name, BlockChainEnum blockChain, BigDecimal minDepositAmount, BigDecimal minWithdrawAmount, String contract) {
        this.code = code;
        this.name = name;
        this.blockChain = blockChain;
        this.minDepositAmount = minDepositAmount;
        this.minWithdrawAmount = minWithdrawAmount;
        this.contract = contract;
    }

    /**
     * Uses the same exact, case-sensitive scan as BlockChainEnum.get. For example,
     * "btc-segWit-btc" finds BTC_SEGWIT_BTC, but "btc-segwit-btc" returns null, as do null and
     * unknown codes.
     */
    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public static CryptoCurrencyEnum get(String code) {
        if (code == null) {
            return null;
        }
        for (CryptoCurrencyEnum e : values()) {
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

    public BlockChainEnum getBlockChain() {
        return blockChain;
    }

    public BigDecimal getMinDepositAmount() {
        return minDepositAmount;
    }

    public BigDecimal getMinWithdrawAmount() {
        return minWithdrawAmount;
    }

    public String getContract() {
        return contract;
    }
}
