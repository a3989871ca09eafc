/*
 * Runs TronWallet against the TRON node stub that TronFixture starts once for the whole class, and
 * checks each result through the wallet's own reads, mostly exact TRX and token balances. Each
 * test funds new accounts through the fixture so its balances start from known amounts. The shared
 * delegate account, which stakes TRX in start(), lends its bandwidth and energy to every test that
 * transfers on delegated resources, so those tests draw on one common stake. Failing calls are
 * checked for a BusinessException, often with its message, and for balances left unchanged.
 */
package com.fennotix.mirror.blockchain.tron;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.fennotix.mirror.basic.web.exception.BusinessException;
import com.fennotix.mirror.blockchain.dto.TransactionDTO;
import com.fennotix.mirror.blockchain.tron.TronFixture.Key;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;

import org.apache.commons.codec.binary.Hex;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.tron.trident.abi.datatypes.Address;
import org.tron.trident.abi.datatypes.Function;
import org.tron.trident.abi.datatypes.generated.Uint256;
import org.tron.trident.core.key.KeyPair;
import org.tron.trident.core.transaction.TransactionBuilder;
import org.tron.trident.proto.Common;
import org.tron.trident.proto.Response;

/**
 * TronWallet against the stand-in TRON node: balances and resources, TRX and TRC20 transfers (plain,
 * on staked or delegated resources), account creation and staking, block and transaction reads.
 */
class TronWalletNodeTest {

    private static TronFixture f;

    private static TronWallet wallet;

    /** Stakes TRX for bandwidth and energy that it lends out. */
    private static Key delegate;

    @BeforeAll
    static void start() throws Exception {
        f = new TronFixture();
        wallet = f.wallet;
        // 20000 TRX: 2000 are staked for bandwidth and 10000 for energy below, leaving 8000
        // unstaked.
        delegate = f.account("20000");
        // Amounts are in TRX; the resource is passed as the protobuf enum's int value.
        wallet.freezeBalanceV2(delegate.address, delegate.stored, new BigDecimal("2000"), Common.ResourceCode.BANDWIDTH_VALUE);
        wallet.freezeBalanceV2(delegate.address, delegate.stored, new BigDecimal("10000"), Common.ResourceCode.ENERGY_VALUE);
    }

    @AfterAll
    static void stop() {
        f.close();
    }

    @Test
    void readsBalancesAndResourcesAndQuotesTheFeeATokenTransferCosts() throws Exception {
        // a gets 50 TRX and a token with 8 decimals whose whole supply, 1000 tokens or 1000 × 10^8
        // base units, it holds.
        Key a = f.account("50");
        Key b = f.account("1");
        String token = f.token(a, 8, 1000);
        assertThat(wallet.getBalance(a.address)).isEqualByComparingTo("50");
        // A null contract reads the TRX balance, the same as the one-argument form.
        assertThat(wallet.getBalance(a.address, null)).isEqualByComparingTo("50");
        assertThat(wallet.getBalance(a.address, token)).isEqualByComparingTo("1000");
        assertThat(wallet.getTrc20TokenDecimal(a.address, token)).isEqualTo(8);
        Response.AccountResourceMessage resource = wallet.getAddressResource(a.address);
        // a has free bandwidth left but no staked energy, so a token transfer must burn TRX for
        // all of its energy.
        assertThat(resource.getFreeNetLimit() - resource.getFreeNetUsed()).isPositive();
        assertThat(resource.getEnergyLimit()).isZero();

        // no staked energy: the whole estimate is burnt at the node's energy price
        BigDecimal amount = new BigDecimal("1.5");
        BigInteger energy = wallet.estimateEnergyUsed(a.address, b.address, amount, token, BigInteger.valueOf(8));
        // The energy price in sun comes from the node's eth_gasPrice through web3j's JSON-RPC
        // client.
        BigInteger price = wallet.web3j().ethGasPrice().send().getGasPrice();
        BigDecimal quote = wallet.getTransactionFee(a.address, b.address, a.stored, token, amount);
        assertThat(energy).isPositive();
        // The quote is energy × price in sun, moved six places to TRX: for example 10,000 energy
        // at 100 sun is 1,000,000 sun, which is 1 TRX.
        assertThat(quote).isEqualByComparingTo(new BigDecimal(energy.multiply(price)).movePointLeft(6));

        TransactionDTO sent = wallet.transferTrc20(a.address, b.address, a.stored, amount, token);
        assertThat(wallet.getBalance(b.address, token)).isEqualByComparingTo("1.5");
        assertThat(wallet.getBalance(a.address, token)).isEqualByComparingTo("998.5");
        // a loses exactly the quote in TRX: the bytes came from free bandwidth and the energy
        // burnt equals the estimate.
        assertThat(wallet.getBalance(a.address)).isEqualByComparingTo(new BigDecimal(50).subtract(quote));
        // The fee the chain recorded for that hash also equals the quote.
        assertThat(wallet.getTransactionDTO(sent.getTransactionHash(), token).getTransactionFee()).isEqualByComparingTo(quote);

        // 5000 tokens exceeds a's whole 1000, so even quoting the fee fails, with the
        // token-balance message.
        assertThatThrownBy(() -> wallet.getTransactionFee(a.address, b.address, a.stored, token, new BigDecimal("5000")))
                .isInstanceOf(BusinessException.class).hasMessageContaining("代币余额不足");
        // an address that is no contract
        assertThatThrownBy(() -> wallet.getBalance(a.address, b.address)).isInstanceOf(BusinessException.class);
    }

    @Test
    void transfersTrxOnFreeBandwidthThenBurnsTrxForIt() {
        Key a = f.account("100");
        Key b = f.account("1");
        TransactionDTO plain = wallet.transferTrx(a.address, b.address, a.stored, new BigDecimal("10"));
        assertThat(plain.getTransactionFee()).isZero();
        wallet.transferTrxWithFee(a.address, b.address, a.stored, new BigDecimal("5"));
        // 85 = 100 − 10 − 5, so neither of the first two transfers burnt TRX.
        assertThat(wallet.getBalance(a.address)).isEqualByComparingTo("85");

        // the free bandwidth is spent: the bytes are paid in TRX (the key given plain, decode = false)
        TransactionDTO burnt = wallet.transfer(a.address, b.address, a.plain, null, BigDecimal.ONE, false);
        // The fee is the bytes used moved three places left, 0.001 TRX per byte: 268 bytes would
        // cost 0.268 TRX.
        assertThat(burnt.getTransactionFee()).isEqualByComparingTo(new BigDecimal(burnt.getNetNeeded()).movePointLeft(3));
        assertThat(wallet.getBalance(a.address)).isEqualByComparingTo(new BigDecimal("84").subtract(burnt.getTransactionFee()));
        // b started with 1 and has received 10, 5 and 1.
        assertThat(wallet.getBalance(b.address)).isEqualByComparingTo("17");

        // a has no staked bandwidth and its free bandwidth is spent, so the resource-only transfer
        // refuses.
        assertThatThrownBy(() -> wallet.transferTrxWithResource(a.address, b.address, a.stored, BigDecimal.ONE))
                .isInstanceOf(BusinessException.class).hasMessageContaining("带宽不足");
        assertThatThrownBy(() -> wallet.transferTrx(a.address, b.address, a.stored, new BigDecimal("1000")))
                .isInstanceOf(BusinessException.class).hasMessageContaining("代币余额不足");
        BigDecimal all = wallet.getBalance(a.address);
        // Sending the whole balance leaves no TRX for the bytes, which must now be paid for, so it
        // fails on the fee instead.
        assertThatThrownBy(() -> wallet.transferTrx(a.address, b.address, a.stored, all))
                .isInstanceOf(BusinessException.class).hasMessageContaining("手续费不足");
        // signed with b's key: the node refuses and nothing moves
        assertThatThrownBy(() -> wallet.transferTrx(a.address, b.address, b.stored, BigDecimal.ONE))
                .isInstanceOf(BusinessException.class);
        // all was read before the failed attempts; equality shows none of them moved TRX.
        assertThat(wallet.getBalance(a.address)).isEqualByComparingTo(all);
        assertThat(wallet.getBalance(b.address)).isEqualByComparingTo("17");
    }

    @Test
    void transfersTrxOnBandwidthLentByTheDelegate() {
        Key a = f.account("100");
        Key b = f.account("1");
        // Two plain transfers spend a's free bandwidth, as in the test above, so the next transfer
        // needs lent bandwidth.
        wallet.transferTrx(a.address, b.address, a.stored, BigDecimal.ONE);
        wallet.transferTrx(a.address, b.address, a.stored, BigDecimal.ONE);

        TransactionDTO sent = wallet.transferTrxWithDelegate(a.address, b.address, a.stored, BigDecimal.TEN, delegate.address, delegate.stored);
        // Exactly one delegation transaction accompanies the transfer.
        assertThat(sent.getDelegateTxHashAmount()).hasSize(1);
        assertThat(wallet.getAddressResource(a.address).getNetLimit()).isPositive();
        // nothing burnt: the bytes came from the lent stake
        assertThat(wallet.getBalance(a.address)).isEqualByComparingTo("88");
        // 88 = 100 − 1 − 1 − 10 and 13 = 1 + 1 + 1 + 10.
        assertThat(wallet.getBalance(b.address)).isEqualByComparingTo("13");
    }

    @Test
    void transfersTrc20OnStakedOrLentEnergy() {
        Key a = f.account("5000");
        Key b = f.account("1");
        // A token with 6 decimals and 1000 whole tokens, all held by a.
        String token = f.token(a, 6, 1000);
        // a holds 5000 TRX but has staked none for energy, and the resource-only transfer refuses
        // rather than burn TRX.
        assertThatThrownBy(() -> wallet.transferTrc20WithResource(a.address, b.address, a.stored, BigDecimal.ONE, token))
                .isInstanceOf(BusinessException.class).hasMessageContaining("能量不足");
        // Staking 4000 TRX gives a its own energy for the next transfer.
        wallet.freezeBalanceV2(a.address, a.stored, new BigDecimal("4000"), Common.ResourceCode.ENERGY_VALUE);
        TransactionDTO staked = wallet.transferTrc20WithResource(a.address, b.address, a.stored, new BigDecimal("2"), token);
        // An energy fee of zero in the receipt shows that the staked energy covered the call.
        assertThat(wallet.getTransactionInfoById(staked.getTransactionHash()).getReceipt().getEnergyFee()).isZero();
        assertThat(wallet.getBalance(b.address, token)).isEqualByComparingTo("2");
        // 5000 tokens is more than the 1000 supply, so this fails even with energy staked.
        assertThatThrownBy(() -> wallet.transferTrc20WithResource(a.address, b.address, a.stored, new BigDecimal("5000"), token))
                .isInstanceOf(BusinessException.class);

        Key c = f.account("1");
        String lent = f.token(c, 6, 100);
        // c holds only 1 TRX; the delegate's staked resources carry the transfer.
        TransactionDTO delegated = wallet.transferTrc20WithDelegate(c.address, b.address, c.stored, new BigDecimal("3"), lent,
                delegate.address, delegate.stored);
        assertThat(delegated.getDelegateTxHashAmount()).isNotEmpty();
        assertThat(wallet.getBalance(b.address, lent)).isEqualByComparingTo("3");
        // c's TRX is untouched, so neither bandwidth nor energy was paid for in TRX.
        assertThat(wallet.getBalance(c.address)).isEqualByComparingTo("1");

        // 1 TRX cannot pay the energy a plain transfer burns
        Key poor = f.account("1");
        String poorToken = f.token(poor, 6, 100);
        assertThatThrownBy(() -> wallet.transferTrc20(poor.address, b.address, poor.stored, BigDecimal.ONE, poorToken))
                .isInstanceOf(BusinessException.class).hasMessageContaining("手续费不足");
        // b holds none of poorToken, so the refused transfer moved nothing.
        assertThat(wallet.getBalance(b.address, poorToken)).isZero();
    }

    @Test
    void createsAccountsAndFreezesBalance() {
        Key owner = f.account("10");
        Key fresh = f.account("0");
        String txId = wallet.createAccount(owner.address, owner.stored, fresh.address);
        // Free bandwidth on fresh shows that the account now exists.
        assertThat(wallet.getAddressResource(fresh.address).getFreeNetLimit()).isPositive();
        // The chain records the fee in sun; getDecimalAmount with six decimals turns it into TRX.
        BigDecimal fee = wallet.getDecimalAmount(BigInteger.valueOf(wallet.getTransactionInfoById(txId).getFee()), TronWallet.TRX_DECIMALS);
        assertThat(fee).isPositive();
        assertThat(wallet.getBalance(owner.address)).isEqualByComparingTo(BigDecimal.TEN.subtract(fee));
        // fresh exists now, so a second creation is refused.
        assertThatThrownBy(() -> wallet.createAccount(owner.address, owner.stored, fresh.address)).isInstanceOf(BusinessException.class);
        Key poor = f.account("0.5");
        // 0.5 TRX cannot cover the account creation, and the refusal carries the balance-shortage
        // message.
        assertThatThrownBy(() -> wallet.createAccount(poor.address, poor.stored, f.account("0").address))
                .isInstanceOf(BusinessException.class).hasMessageContaining("代币余额不足");

        // freezeBalanceV2 reports the node's verdict through getResult() rather than by throwing.
        assertThat(wallet.freezeBalanceV2(owner.address, owner.stored, new BigDecimal("5"), Common.ResourceCode.ENERGY_VALUE).getResult()).isTrue();
        assertThat(wallet.getAddressResource(owner.address).getEnergyLimit()).isPositive();
        // Staking 5 of the 10 − fee TRX leaves 5 − fee unstaked.
        assertThat(wallet.getBalance(owner.address)).isEqualByComparingTo(new BigDecimal(5).subtract(fee));
        // more than the balance: the node refuses and nothing moves
        assertThat(wallet.freezeBalanceV2(owner.address, owner.stored, new BigDecimal("50"), Common.ResourceCode.BANDWIDTH_VALUE).getResult()).isFalse();
        assertThat(wallet.getBalance(owner.address)).isEqualByComparingTo(new BigDecimal(5).subtract(fee));
    }

    @Test
    void readsBlocksAndTransactionsAndReportsTransfersForWatchedAddresses() {
        Key a = f.account("100");
        Key b = f.account("1");
        String token = f.token(a, 8, 1000);
        TransactionDTO trx = wallet.transferTrx(a.address, b.address, a.stored, new BigDecimal("3"));
        TransactionDTO tok = wallet.transferTrc20(a.address, b.address, a.stored, new BigDecimal("4"), token);
        // tokBlock holds only the token transfer, as the size-1 info list below shows, so the two
        // transfers sit in different blocks.
        BigInteger trxBlock = BigInteger.valueOf(wallet.getTransactionInfoById(trx.getTransactionHash()).getBlockNumber());
        BigInteger tokBlock = BigInteger.valueOf(wallet.getTransactionInfoById(tok.getTransactionHash()).getBlockNumber());
        assertThat(wallet.getBlockNumber()).isGreaterThanOrEqualTo(tokBlock).isGreaterThan(trxBlock);
        // The block's first transaction and the one fetched by hash share raw data, so both reads
        // see the same transaction.
        assertThat(wallet.getBlockByNumber(tokBlock).getTransactions(0).getRawData())
                .isEqualTo(wallet.getTransactionById(tok.getTransactionHash()).getRawData());
        // The block hash is returned as 0x-prefixed hex of the block id bytes.
        assertThat(wallet.getBlockHashByNumber(tokBlock))
                .isEqualTo("0x" + Hex.encodeHexString(wallet.getBlockExtentionByNumber(tokBlock).getBlockid().toByteArray()));
        assertThat(wallet.getTransactionInfoByBlockNumber(tokBlock).getTransactionInfoList()).hasSize(1);

        TransactionDTO read = wallet.getTransactionDTO(tok.getTransactionHash(), token);
        assertThat(read.getFromAddress()).isEqualTo(a.address);
        assertThat(read.getToAddress()).isEqualTo(b.address);
        // The amount is scaled to token units: 4 with 8 decimals, not 400000000.
        assertThat(read.getTransferAmount()).isEqualByComparingTo("4");
        assertThat(read.getBlockNumber()).isEqualTo(tokBlock);
        assertThat(read.getTransactionTimestamp()).isNotNull();
        // A null contract reads the TRX transfer, scaled to TRX.
        assertThat(wallet.getTransactionDTO(trx.getTransactionHash(), null).getTransferAmount()).isEqualByComparingTo("3");
        // Read by block number instead of by hash, the block yields the one token transfer.
        assertThat(wallet.getTransactionDTO(tokBlock, token)).singleElement()
                .satisfies(d -> assertThat(d.getTransferAmount()).isEqualByComparingTo("4"));
        String otherToken = f.token(a, 6, 1);
        // Reading a hash against a contract it did not call is refused.
        assertThatThrownBy(() -> wallet.getTransactionDTO(tok.getTransactionHash(), otherToken)).isInstanceOf(BusinessException.class);

        // The third argument is matched against senders and the fourth against recipients: a sent
        // 3 TRX to b.
        assertThat(wallet.getTransactionByBlockNumber(trxBlock, null, List.of(a.address), List.of(b.address))).singleElement()
                .satisfies(d -> assertThat(d.getTransferAmount()).isEqualByComparingTo("3"));
        assertThat(wallet.getTransactionByBlockNumber(tokBlock, token, null, List.of(b.address))).singleElement()
                .satisfies(d -> assertThat(d.getContractAddress()).isEqualTo(token));
        // the sender is not watched; a token transfer is skipped when no contract is asked for
        assertThat(wallet.getTransactionByBlockNumber(tokBlock, token, List.of(b.address), null)).isEmpty();
        assertThat(wallet.getTransactionByBlockNumber(tokBlock, null, null, null)).isEmpty();

        // a token transfer that ran out of energy (fee limit 1 sun) failed and left no log: nothing to report
        TransactionBuilder failing = wallet.apiWrapper().triggerCall(a.address, token,
                new Function("transfer", List.of(new Address(b.address), new Uint256(1)), List.of()));
        // The fee limit is in sun; 1 sun buys no energy, so execution fails after the transaction
        // is accepted.
        failing.setFeeLimit(1L);
        // Built, signed with the plain key and broadcast through trident's ApiWrapper directly,
        // without TronWallet's transfer methods.
        String failed = wallet.apiWrapper().broadcastTransaction(wallet.apiWrapper().signTransaction(failing.build(), new KeyPair(a.plain)));
        // The failed transaction still lands in a block, so it has a block number to scan.
        BigInteger failedBlock = BigInteger.valueOf(wallet.getTransactionInfoById(failed).getBlockNumber());
        assertThat(wallet.getTransactionInfoById(failed).getLogCount()).isZero();
        assertThat(wallet.getTransactionByBlockNumber(failedBlock, token, null, null)).isEmpty();
    }
}
