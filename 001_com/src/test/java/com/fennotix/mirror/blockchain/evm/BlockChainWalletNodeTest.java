/*
 * Drives BlockChainWallet against a local node started by GanacheNode. Every chain-specific wallet
 * inside it points at that node, so whichever wallet a chain routes to is the one exercised. The
 * tests cover coin and token withdrawals on the three EVM chains and how an Ethereum withdrawal
 * picks its signing key. On BNB_SMART_CHAIN they also cover fees, confirmation counts, deposit and
 * withdraw checks, gathering and block listening. The owner account and token contract are made
 * once before all tests and shared, while each test funds its own fresh accounts so balances start
 * from known values.
 */
package com.fennotix.mirror.blockchain.evm;

import static com.fennotix.mirror.blockchain.evm.GanacheNode.*;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.fennotix.mirror.basic.web.exception.BusinessException;
import com.fennotix.mirror.blockchain.bsc.BscWallet;
import com.fennotix.mirror.blockchain.dto.TransactionDTO;
import com.fennotix.mirror.blockchain.dto.WalletDTO;
import com.fennotix.mirror.blockchain.enums.BlockChainEnum;
import com.fennotix.mirror.blockchain.etc.EtcWallet;
import com.fennotix.mirror.blockchain.eth.EthWallet;
import com.fennotix.mirror.blockchain.wallet.BlockChainWallet;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;

import okhttp3.OkHttpClient;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;
import org.web3j.crypto.Credentials;

/**
 * BlockChainWallet for the EVM chains it routes to, each chain wallet pointed at the local node.
 */
@ExtendWith(GanacheNode.class)
class BlockChainWalletNodeTest {

    /**
     * One HTTP client is shared by every chain wallet built here.
     */
    private static final OkHttpClient HTTP = new OkHttpClient();

    private static Credentials owner;

    private static String token;

    @BeforeAll
    static void deploy() {
        // The string is the account's starting coin balance. The owner also holds the supply of
        // the token it deploys and hands tokens out to other accounts.
        owner = newAccount("10");
        token = GanacheNode.deployToken(owner);
    }

    /**
     * Configured as a user configures a chain: thresholds from BlockChainEnum, flags "0" (enabled).
     */
    private static BlockChainWallet.BlockChainWalletBuilder wallet(BlockChainEnum chain) {
        // The Ethereum, Ethereum Classic and BSC wallets all get the same URL and chain id, so the
        // result does not depend on which one blockChain selects. The limits set here drive the
        // refusals tested below: withdrawals must lie between 0.001 and 10, and deposits and
        // gathering must be at least 0.01.
        String url = GanacheNode.rpcUrl();
        return BlockChainWallet.builder().blockChain(chain).walletName(chain.getCode())
                .withdrawConfirmation(BigInteger.valueOf(chain.getWithdrawConfirmation()))
                .depositConfirmation(BigInteger.valueOf(chain.getDepositConfirmation()))
                .isWithdraw("0").isDeposit("0").isGather("0")
                .minWithdrawAmount(new BigDecimal("0.001")).maxWithdrawAmount(BigDecimal.TEN)
                .minDepositAmount(new BigDecimal("0.01")).minGatherAmount(new BigDecimal("0.01")).gatherRate(new BigDecimal("1.5"))
                .ethWallet(EthWallet.builder().rpcUrl(url).chainId(CHAIN_ID).okHttpClient(HTTP).build())
                .etcWallet(EtcWallet.builder().rpcUrl(url).chainId(CHAIN_ID).okHttpClient(HTTP).build())
                .bscWallet(BscWallet.builder().rpcUrl(url).chainId(CHAIN_ID).okHttpClient(HTTP).build());
    }

    @ParameterizedTest
    @EnumSource(value = BlockChainEnum.class, names = {"ETHEREUM", "ETHEREUM_CLASSIC", "BNB_SMART_CHAIN"})
    void withdrawsCoinAndTokenWithTheStoredKey(BlockChainEnum chain) {
        Credentials hot = newAccount("1");
        // 10_000_000 base units are 10 tokens at the token's six decimals.
        callToken(owner, token, "transfer", hot.getAddress(), 10_000_000);
        String user = newAccount("0").getAddress();
        BlockChainWallet coin = wallet(chain).withdrawAddress(hot.getAddress()).withdrawPrivateKey(storedKey(hot)).build();
        BlockChainWallet tokens = wallet(chain).contract(token).withdrawAddress(hot.getAddress()).withdrawPrivateKey(storedKey(hot)).build();

        // The user starts at zero, so each balance read afterwards equals the amount sent.
        coin.withdraw(user, new BigDecimal("0.5"));
        tokens.withdraw(user, new BigDecimal("2"));

        assertThat(coin.getBalance(user)).isEqualByComparingTo("0.5");
        // With a contract set, getBalance reads the token balance instead of the coin.
        assertThat(tokens.getBalance(user)).isEqualByComparingTo("2");
    }

    @Test
    void ethereumWithdrawChoosesStoredKeyThenMnemonicThenKeyAsGiven() throws Exception {
        // A wallet with no keys is enough to create a mnemonic and derive the hot wallet from it.
        // The DTO's private key is already in the stored form that withdrawal decodes.
        BlockChainWallet creator = wallet(BlockChainEnum.ETHEREUM).build();
        String mnemonic = creator.getMnemonic();
        WalletDTO hot = creator.createWallet(mnemonic);
        GanacheNode.fund(hot.getAddress(), "1");
        String user = newAccount("0").getAddress();

        // a stored key that decodes wins; the mnemonic is not read
        BlockChainWallet storedFirst = wallet(BlockChainEnum.ETHEREUM).withdrawAddress(hot.getAddress())
                .withdrawMnemonic("not an encoded mnemonic").withdrawPrivateKey(hot.getPrivateKey()).build();
        TransactionDTO first = storedFirst.withdraw(user, new BigDecimal("0.1"));
        // a stored key that does not decode: the mnemonic's key signs
        wallet(BlockChainEnum.ETHEREUM).withdrawAddress(hot.getAddress()).withdrawMnemonic(mnemonic)
                .withdrawPrivateKey("not an encoded key").build().withdraw(user, new BigDecimal("0.2"));
        // no mnemonic: the key as given, decoded when signing
        wallet(BlockChainEnum.ETHEREUM).withdrawAddress(hot.getAddress()).withdrawPrivateKey(hot.getPrivateKey()).build()
                .withdraw(user, new BigDecimal("0.3"));
        // With neither a decodable key nor a mnemonic, the withdrawal is refused.
        assertThatThrownBy(() -> wallet(BlockChainEnum.ETHEREUM).withdrawAddress(hot.getAddress())
                .withdrawPrivateKey("not an encoded key").build().withdraw(user, new BigDecimal("0.3")))
                .isInstanceOf(BusinessException.class);
        // This is 0.1 + 0.2 + 0.3 from the three accepted withdrawals.
        assertThat(storedFirst.getBalance(user)).isEqualByComparingTo("0.6");

        TransactionDTO read = storedFirst.getTransactionDTO(first.getTransactionHash());
        assertThat(read.getTransferAmount()).isEqualByComparingTo("0.1");
        // Confirmations are counted inclusively from the first withdrawal's block to the head.
        // That block plus the blocks of the 0.2 and 0.3 withdrawals give 3, and two mined blocks
        // raise it to 5.
        assertThat(storedFirst.getConfirmationByHash(first.getTransactionHash())).isEqualTo(3);
        GanacheNode.mine(2);
        assertThat(storedFirst.getConfirmationByHash(first.getTransactionHash())).isEqualTo(5);
        // fee, deposit polling and scans are BNB_SMART_CHAIN (and TRON) only
        assertThatThrownBy(() -> storedFirst.feeSend(user, BigDecimal.ONE)).hasMessageContaining("找不到区块链");
        assertThatThrownBy(() -> storedFirst.listener(read.getBlockNumber())).hasMessageContaining("找不到区块链");
    }

    @Test
    void bnbSmartChainFeesConfirmationsDepositsGatheringAndListener() throws Exception {
        Credentials fee = newAccount("1");
        Credentials hot = newAccount("1");
        Credentials user = newAccount("0");
        String gather = newAccount("0").getAddress();
        BlockChainWallet bsc = wallet(BlockChainEnum.BNB_SMART_CHAIN).feeAddress(fee.getAddress()).feePrivateKey(storedKey(fee))
                .withdrawAddress(hot.getAddress()).withdrawPrivateKey(storedKey(hot)).gatherAddress(gather)
                .listenerToAddress(List.of(user.getAddress())).build();

        // A plain transfer takes 21,000 gas; at the node's gas price of 2 gwei that is 0.000042.
        assertThat(bsc.getTransactionFee(hot.getAddress(), user.getAddress(), null, null, null)).isEqualByComparingTo("0.000042");
        bsc.feeSend(user.getAddress(), new BigDecimal("0.01"));
        String txHash = bsc.withdraw(user.getAddress(), new BigDecimal("0.5")).getTransactionHash();
        // The user received 0.01 from feeSend plus the 0.5 withdrawal.
        assertThat(bsc.getBalance(user.getAddress())).isEqualByComparingTo("0.51");
        // The fee account paid 0.01 plus 21,000 gas at 2 gwei: 1 − 0.01 − 0.000042.
        assertThat(bsc.getBalance(fee.getAddress())).isEqualByComparingTo("0.989958");

        TransactionDTO deposit = bsc.getTransactionDTO(txHash);
        assertThat(deposit.getFromAddress()).isEqualTo(hot.getAddress());
        assertThat(deposit.getToAddress()).isEqualTo(user.getAddress());
        assertThat(deposit.getTransferAmount()).isEqualByComparingTo("0.5");
        // Only transfers whose recipient is in listenerToAddress are reported, one entry per
        // matching transaction in the block.
        assertThat(bsc.listener(deposit.getBlockNumber())).singleElement()
                .satisfies(d -> assertThat(d.getTransactionHash()).isEqualTo(txHash));
        // the block before holds the fee sent to the user; the one before that funds hot, unwatched
        assertThat(bsc.listener(deposit.getBlockNumber().subtract(BigInteger.ONE))).singleElement()
                .satisfies(d -> assertThat(d.getFromAddress()).isEqualTo(fee.getAddress()));
        assertThat(bsc.listener(deposit.getBlockNumber().subtract(BigInteger.TWO))).isEmpty();

        // 15 confirmations for both on BNB_SMART_CHAIN
        assertThat(bsc.getConfirmationByHash(txHash)).isEqualTo(1);
        assertThat(bsc.withdraw(txHash)).isFalse();
        assertThat(bsc.deposit(deposit)).isFalse();
        GanacheNode.mine(14);
        assertThat(bsc.getConfirmationByHash(txHash)).isEqualTo(15);
        assertThat(bsc.withdraw(txHash)).isTrue();
        assertThat(bsc.deposit(deposit)).isTrue();
        // A hash the node does not know gives zero confirmations instead of an error.
        assertThat(bsc.getConfirmationByHash("0x" + "ab".repeat(32))).isZero();
        // 0.001 is below minDepositAmount of 0.01, so deposit throws instead of returning false.
        deposit.setTransferAmount(new BigDecimal("0.001"));
        assertThatThrownBy(() -> bsc.deposit(deposit)).hasMessageContaining("充值金额小于");
        // 11 is above maxWithdrawAmount of 10 and 0.0001 is below the 0.001 minimum. A flag of "1"
        // turns withdrawal off altogether.
        assertThatThrownBy(() -> bsc.withdraw(gather, new BigDecimal("11"))).hasMessageContaining("提现金额大于");
        assertThatThrownBy(() -> bsc.withdraw(gather, new BigDecimal("0.0001"))).hasMessageContaining("提现金额小于");
        assertThatThrownBy(() -> wallet(BlockChainEnum.BNB_SMART_CHAIN).isWithdraw("1").build().withdraw(gather, BigDecimal.ONE))
                .hasMessageContaining("该币种无法提现");

        // gathering sends to gatherAddress at gatherRate times the node's gas price
        TransactionDTO gathered = bsc.gatherByRate(user.getAddress(), storedKey(user), new BigDecimal("0.3"));
        assertThat(gathered.getToAddress()).isEqualTo(gather);
        // The gas price is gatherRate 1.5 times the node's price, computed exactly as three times
        // the price shifted right by one bit.
        assertThat(gathered.getGasPrice()).isEqualTo(GAS_PRICE.multiply(BigInteger.valueOf(3)).shiftRight(1));
        assertThat(bsc.getBalance(gather)).isEqualByComparingTo("0.3");
        // 0.001 is below minGatherAmount of 0.01; the refusal names the amount even though the key
        // is passed in plain form.
        assertThatThrownBy(() -> bsc.gatherByRate(user.getAddress(), plainKey(user), new BigDecimal("0.001")))
                .hasMessageContaining("归集金额小于");
        // After gathering 0.3 and paying its gas, the user holds less than 1, so this gathering is
        // refused and the gather balance stays at 0.3.
        assertThatThrownBy(() -> bsc.gatherByRate(user.getAddress(), storedKey(user), BigDecimal.ONE))
                .isInstanceOf(BusinessException.class);
        assertThat(bsc.getBalance(gather)).isEqualByComparingTo("0.3");
    }
}
