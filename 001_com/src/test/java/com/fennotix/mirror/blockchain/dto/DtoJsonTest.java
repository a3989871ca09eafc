/*
 * Checks that the chain and currency enums are found by their lowercase codes. It also checks that
 * the currency and transaction DTOs survive a trip through the project's JSON helper in both
 * directions.
 */
package com.fennotix.mirror.blockchain.dto;

import static org.assertj.core.api.Assertions.assertThat;

import com.fennotix.mirror.basic.common.json.JSON;
import com.fennotix.mirror.blockchain.enums.BlockChainEnum;
import com.fennotix.mirror.blockchain.enums.CryptoCurrencyEnum;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.LocalDateTime;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class DtoJsonTest {

    @Test
    void enumsReadFromCodes() {
        assertThat(BlockChainEnum.get("tron")).isEqualTo(BlockChainEnum.TRON);
        // Lookup matches the code exactly, so the upper-case form finds nothing and yields null
        // instead of an exception.
        assertThat(BlockChainEnum.get("TRON")).isNull();
        // The JSON reader maps a quoted code string to its enum constant.
        assertThat(JSON.fromJSON("\"ethereum-usdt\"", CryptoCurrencyEnum.class)).isEqualTo(CryptoCurrencyEnum.ETHEREUM_USDT);

        assertThat(CryptoCurrencyEnum.get("ethereum-eth")).isEqualTo(CryptoCurrencyEnum.ETHEREUM_ETH);
        assertThat(CryptoCurrencyEnum.ETHEREUM_ETH.getName()).isEqualTo("ETH");
        // A chain's native coin has no contract address; only the token currencies carry one.
        assertThat(CryptoCurrencyEnum.ETHEREUM_ETH.getContract()).isNull();
        assertThat(CryptoCurrencyEnum.ETHEREUM_USDT.getContract()).isEqualTo("0xdac17f958d2ee523a2206206994597c13d831ec7");
        assertThat(CryptoCurrencyEnum.BNB_SMART_CHAIN_BNB.getContract()).isNull();
        assertThat(CryptoCurrencyEnum.get("nope")).isNull();
    }

    @Test
    void dtosThroughJson() {
        // The extra "unknown" property is ignored instead of failing the read.
        CryptoCurrencyDTO currency = JSON.fromJSON("{\"walletName\":\"hot\",\"blockChain\":\"bsc\",\"contract\":\"0x55d3\","
                + "\"minWithdrawAmount\":0.01,\"listenerToAddress\":[\"0xa\"],\"unknown\":1}", CryptoCurrencyDTO.class);
        assertThat(currency.getBlockChain()).isEqualTo(BlockChainEnum.BNB_SMART_CHAIN);
        assertThat(currency.getMinWithdrawAmount()).isEqualByComparingTo("0.01");
        assertThat(currency.getListenerToAddress()).containsExactly("0xa");
        // An absent list reads back as an empty list, not as null.
        assertThat(currency.getListenerFromAddress()).isEmpty();
        assertThat(JSON.fromJSON(JSON.toJSON(currency), CryptoCurrencyDTO.class).getBlockChain()).isEqualTo(BlockChainEnum.BNB_SMART_CHAIN);

        TransactionDTO tx = new TransactionDTO();
        tx.setTransactionHash("0xhash");
        tx.setBlockNumber(BigInteger.valueOf(123));
        tx.setTransferAmount(new BigDecimal("1.50"));
        tx.setTransactionTimestamp(LocalDateTime.of(2024, 1, 2, 3, 4, 5));
        tx.setDelegateTxHashAmount(Collections.singletonMap("0xd", BigDecimal.ONE));
        String json = JSON.toJSON(tx);
        // Timestamps are written as "yyyy-MM-dd HH:mm:ss" text, with a space where ISO puts "T".
        assertThat(json).contains("\"transactionTimestamp\":\"2024-01-02 03:04:05\"");
        TransactionDTO back = JSON.fromJSON(json, TransactionDTO.class);
        assertThat(back.getTransactionTimestamp()).isEqualTo(tx.getTransactionTimestamp());
        // The amount is compared by value, since "1.50" may come back with another scale.
        assertThat(back.getTransferAmount()).isEqualByComparingTo("1.5");
        assertThat(back.getBlockNumber()).isEqualTo(123);
        assertThat(back.getDelegateTxHashAmount()).containsEntry("0xd", BigDecimal.ONE);
    }
}
