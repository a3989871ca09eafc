/*
 * Runs BlockChainWallet for TRON end to end. It covers balances, fees and energy, fee sends,
 * withdrawals from different key sources, confirmations and deposits, gathering with and without a
 * delegate, and block listening. A TronFixture is created once for the class and closed after all
 * tests. Each test makes its own funded accounts and tokens through it, so tests do not depend on
 * each other's balances. tron returns an unbuilt builder so each test can set addresses and keys,
 * or override limits, before build. Outcomes are checked both through the wallet under test and
 * through the fixture's own TronWallet.
 */
package com.fennotix.mirror.blockchain.tron;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.fennotix.mirror.basic.web.exception.BusinessException;
import com.fennotix.mirror.blockchain.dto.TransactionDTO;
import com.fennotix.mirror.blockchain.dto.WalletDTO;
import com.fennotix.mirror.blockchain.enums.BlockChainEnum;
import com.fennotix.mirror.blockchain.enums.CryptoCurrencyEnum;
import com.fennotix.mirror.blockchain.tron.TronFixture.Key;
import com.fennotix.mirror.blockchain.wallet.BlockChainWallet;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.tron.trident.proto.Common;

/**
 * BlockChainWallet for TRON, its TronWallet pointed at the stand-in TRON node.
 */
class TronBlockChainWalletTest {

    /**
     * The contract address the currency enum gives for USDT; readsBalances deploys a token at this
     * address, so a wallet configured with it reads that token.
     */
    private static final String USDT = CryptoCurrencyEnum.TRON_USDT.getContract();

    /**
     * Created in start and closed in stop; static because all tests in the class share it.
     */
    private static TronFixture f;

    @BeforeAll
    static void start() throws Exception {
        f = new TronFixture();
    }

    @AfterAll
    static void stop() {
        f.close();
    }

    /**
     * Configured as a user configures it: thresholds from BlockChainEnum, minimums from CryptoCurrencyEnum, flags "0" (enabled).
     */
    private static BlockChainWallet.BlockChainWalletBuilder tron(String contract) {
        // A null contract means the chain's coin and picks the TRX limits; any contract, even a
        // token a test deploys itself, gets the USDT limits.
        CryptoCurrencyEnum currency = contract == null ? CryptoCurrencyEnum.TRON_TRX : CryptoCurrencyEnum.TRON_USDT;
        // The maximum withdrawal is fixed at 100 for both currencies, which the 101 case below
        // exceeds.
        return BlockChainWallet.builder().blockChain(BlockChainEnum.TRON).walletName("tron").contract(contract)
                .withdrawConfirmation(BigInteger.valueOf(BlockChainEnum.TRON.getWithdrawConfirmation()))
                .depositConfirmation(BigInteger.valueOf(BlockChainEnum.TRON.getDepositConfirmation()))
                .isWithdraw("0").isDeposit("0").isGather("0")
                .minWithdrawAmount(currency.getMinWithdrawAmount()).maxWithdrawAmount(new BigDecimal("100"))
                .minDepositAmount(currency.getMinDepositAmount()).minGatherAmount(currency.getMinDepositAmount())
                .tronWallet(f.wallet);
    }

    @Test
    void readsBalancesFeeBlockNumberAndRemainingEnergy() {
        Key a = f.account("30");
        Key b = f.account("1");
        // Deploys at the USDT address with 6 decimals and 1000 tokens to a, matching the 1000 read
        // below.
        f.deploy(USDT, a, 6, 1000);
        BlockChainWallet trx = tron(null).build();
        BlockChainWallet usdt = tron(USDT).build();
        assertThat(trx.getBalance(a.address)).isEqualByComparingTo("30");
        assertThat(usdt.getBalance(a.address)).isEqualByComparingTo("1000");
        assertThat(usdt.getTransactionFee(a.address, b.address, a.stored, USDT, BigDecimal.ONE)).isPositive();
        assertThat(trx.getBlockNumber()).isEqualTo(f.wallet.getBlockNumber());

        // Energy stays zero until TRX is frozen for it; after 10 TRX is frozen, the wallet must
        // report the same limit as the node's resource query.
        assertThat(trx.getRemainEnergy(a.address)).isZero();
        f.wallet.freezeBalanceV2(a.address, a.stored, BigDecimal.TEN, Common.ResourceCode.ENERGY_VALUE);
        assertThat(trx.getRemainEnergy(a.address)).isPositive()
                .isEqualTo(f.wallet.getAddressResource(a.address).getEnergyLimit());
    }

    @Test
    void feeSendAndWithdrawalsChooseTheirKeys() throws Exception {
        Key fee = f.account("10");
        Key user = f.account("1");
        // The fee account sends 2 TRX: the user goes from 1 to 3, and the fee account from 10 to
        // exactly 8, so the send must not charge it anything more.
        tron(null).feeAddress(fee.address).feePrivateKey(fee.stored).build().feeSend(user.address, new BigDecimal("2"));
        assertThat(f.wallet.getBalance(user.address)).isEqualByComparingTo("3");
        assertThat(f.wallet.getBalance(fee.address)).isEqualByComparingTo("8");

        BlockChainWallet creator = tron(null).build();
        String mnemonic = creator.getMnemonic();
        // A hot wallet from a fresh mnemonic; each withdrawal below signs for its address, either
        // with its stored key or with the mnemonic's key.
        WalletDTO hot = creator.createWallet(mnemonic);
        f.node.fund(hot.getAddress(), 50_000_000L);
        // a stored key that decodes wins; the mnemonic is not read
        tron(null).withdrawAddress(hot.getAddress()).withdrawMnemonic("not an encoded mnemonic")
                .withdrawPrivateKey(hot.getPrivateKey()).build().withdraw(user.address, BigDecimal.ONE);
        // a stored key that does not decode: the mnemonic's key signs
        tron(null).withdrawAddress(hot.getAddress()).withdrawMnemonic(mnemonic)
                .withdrawPrivateKey("not an encoded key").build().withdraw(user.address, new BigDecimal("2"));
        // no mnemonic: the key as given, decoded when signing
        BlockChainWallet asGiven = tron(null).withdrawAddress(hot.getAddress()).withdrawPrivateKey(hot.getPrivateKey()).build();
        asGiven.withdraw(user.address, new BigDecimal("3"));
        // A key that does not decode, with no mnemonic to fall back on, fails as a
        // BusinessException.
        assertThatThrownBy(() -> tron(null).withdrawAddress(hot.getAddress()).withdrawPrivateKey("not an encoded key").build()
                .withdraw(user.address, BigDecimal.ONE)).isInstanceOf(BusinessException.class);
        // 1 at creation, plus 2 from feeSend, plus 1, 2 and 3 withdrawn, gives 9.
        assertThat(asGiven.getBalance(user.address)).isEqualByComparingTo("9");

        // 101 is above the maximum of 100 set in tron, and 0.5 must trip the under-minimum check;
        // with the withdrawal flag set to "1", withdrawing is refused outright.
        assertThatThrownBy(() -> asGiven.withdraw(user.address, new BigDecimal("101")))
                .isInstanceOf(BusinessException.class).hasMessageContaining("提现金额大于");
        assertThatThrownBy(() -> asGiven.withdraw(user.address, new BigDecimal("0.5")))
                .isInstanceOf(BusinessException.class).hasMessageContaining("提现金额小于");
        assertThatThrownBy(() -> tron(null).isWithdraw("1").build().withdraw(user.address, BigDecimal.ONE))
                .isInstanceOf(BusinessException.class).hasMessageContaining("该币种无法提现");

        // a token withdrawal spends staked energy only
        Key tokenHot = f.account("5000");
        String token = f.token(tokenHot, 6, 100);
        BlockChainWallet tokens = tron(token).withdrawAddress(tokenHot.address).withdrawPrivateKey(tokenHot.stored).build();
        // The 5000 TRX balance does not help: without frozen energy the withdrawal fails with the
        // energy message, and it succeeds once 4000 TRX is frozen.
        assertThatThrownBy(() -> tokens.withdraw(user.address, new BigDecimal("5")))
                .isInstanceOf(BusinessException.class).hasMessageContaining("能量不足");
        f.wallet.freezeBalanceV2(tokenHot.address, tokenHot.stored, new BigDecimal("4000"), Common.ResourceCode.ENERGY_VALUE);
        tokens.withdraw(user.address, new BigDecimal("5"));
        assertThat(tokens.getBalance(user.address)).isEqualByComparingTo("5");
    }

    @Test
    void confirmsWithdrawalsAndDepositsAgainstTheirThresholds() {
        Key hot = f.account("10");
        Key user = f.account("1");
        // Thresholds of 3 replace TRON's own, so the block holding the transaction is not enough
        // by itself.
        BlockChainWallet trx = tron(null).withdrawAddress(hot.address).withdrawPrivateKey(hot.stored)
                .withdrawConfirmation(BigInteger.valueOf(3)).depositConfirmation(BigInteger.valueOf(3)).build();
        String hash = trx.withdraw(user.address, new BigDecimal("2")).getTransactionHash();
        // A fresh transaction sits in the head block, so it counts as 1 confirmation.
        assertThat(trx.getConfirmationByHash(hash)).isEqualTo(1);
        assertThat(trx.getBlockNumberByHash(hash)).isEqualTo(trx.getBlockNumber());
        TransactionDTO deposit = trx.getTransactionDTO(hash);
        assertThat(deposit.getToAddress()).isEqualTo(user.address);
        assertThat(deposit.getTransferAmount()).isEqualByComparingTo("2");
        // Below the threshold both checks return false rather than throwing.
        assertThat(trx.withdraw(hash)).isFalse();
        assertThat(trx.deposit(deposit)).isFalse();

        // Two more blocks give 1 + 2 = 3 confirmations, which meets the threshold of 3.
        f.node.produceBlocks(2);
        assertThat(trx.getConfirmationByHash(hash)).isEqualTo(3);
        assertThat(trx.withdraw(hash)).isTrue();
        assertThat(trx.deposit(deposit)).isTrue();
        // TRON's own thresholds (1) are met at once
        assertThat(tron(null).build().withdraw(hash)).isTrue();

        // Only the amount changes, and 0.5 must trip the deposit minimum, so the confirmation
        // check cannot be what fails.
        deposit.setTransferAmount(new BigDecimal("0.5"));
        assertThatThrownBy(() -> trx.deposit(deposit)).isInstanceOf(BusinessException.class).hasMessageContaining("充值金额小于");
        assertThatThrownBy(() -> tron(null).isDeposit("1").build().deposit(deposit))
                .isInstanceOf(BusinessException.class).hasMessageContaining("该币种无法充值");
    }

    @Test
    void gathersByRateWithAndWithoutDelegateAndListensForTheGatherAddress() {
        Key gather = f.account("1");
        Key user = f.account("20");
        String token = f.token(user, 6, 100);
        BlockChainWallet plain = tron(token).gatherAddress(gather.address).listenerToAddress(List.of(gather.address)).build();
        // Gathers 40 of the user's 100 tokens to the gather address; with no delegate, the user's
        // own TRX pays, so its 20 TRX goes down.
        TransactionDTO gathered = plain.gatherByRate(user.address, user.stored, new BigDecimal("40"));
        assertThat(plain.getBalance(gather.address)).isEqualByComparingTo("40");
        assertThat(f.wallet.getBalance(user.address)).isLessThan(new BigDecimal("20"));

        BigInteger block = plain.getBlockNumberByHash(gathered.getTransactionHash());
        // The listener keeps only transfers to its listenerToAddress list: the gather address
        // finds the one transfer, and the user's address finds none.
        assertThat(plain.listener(block)).singleElement().satisfies(d -> {
            assertThat(d.getFromAddress()).isEqualTo(user.address);
            assertThat(d.getTransferAmount()).isEqualByComparingTo("40");
        });
        assertThat(tron(token).listenerToAddress(List.of(user.address)).build().listener(block)).isEmpty();
        assertThat(plain.getTransactionDTO(block)).singleElement()
                .satisfies(d -> assertThat(d.getToAddress()).isEqualTo(gather.address));
        assertThat(plain.getTransactionDTO(gathered.getTransactionHash()).getContractAddress()).isEqualTo(token);

        // with a delegate, energy is lent: the user's TRX stays untouched
        Key delegate = f.account("20000");
        f.wallet.freezeBalanceV2(delegate.address, delegate.stored, new BigDecimal("10000"), Common.ResourceCode.ENERGY_VALUE);
        Key poor = f.account("1");
        String lent = f.token(poor, 6, 100);
        TransactionDTO delegated = tron(lent).gatherAddress(gather.address).delegateAddress(delegate.address)
                .delegatePrivateKey(delegate.stored).build().gatherByRate(poor.address, poor.stored, new BigDecimal("50"));
        // poor holds just 1 TRX, and its balance staying exactly 1 while 50 tokens arrive shows
        // the delegate's records were made and used.
        assertThat(delegated.getDelegateTxHashAmount()).isNotEmpty();
        assertThat(f.wallet.getBalance(gather.address, lent)).isEqualByComparingTo("50");
        assertThat(f.wallet.getBalance(poor.address)).isEqualByComparingTo("1");

        assertThatThrownBy(() -> tron(token).isGather("1").build().gatherByRate(user.address, user.stored, BigDecimal.ONE))
                .isInstanceOf(BusinessException.class).hasMessageContaining("该币种无法归集");
        // 0.001 is under the minimum gather amount, and 61 exceeds the 60 tokens left after 40
        // were gathered; the test expects the same under-minimum message for both.
        assertThatThrownBy(() -> plain.gatherByRate(user.address, user.stored, new BigDecimal("0.001")))
                .isInstanceOf(BusinessException.class).hasMessageContaining("归集金额小于");
        assertThatThrownBy(() -> plain.gatherByRate(user.address, user.stored, new BigDecimal("61")))
                .isInstanceOf(BusinessException.class).hasMessageContaining("归集金额小于");
    }
}
