/*
 * Runs each chain wallet's coin transfer, token transfer and block scan against the local ganache
 * node that the GanacheNode extension starts, so the wallets sign and send real transactions. A
 * funded owner deploys one token before all tests. Each test funds fresh accounts, sends through
 * the wallet, and finds each transfer's block from its receipt. Because the node mines every
 * transaction in its own block, a scan of that block can expect exactly one match. The filters on
 * sender, recipient and contract are then checked by scanning the same blocks with other
 * arguments.
 */
package com.fennotix.mirror.blockchain.evm;

import static com.fennotix.mirror.blockchain.evm.GanacheNode.*;
import static org.assertj.core.api.Assertions.assertThat;

import com.fennotix.mirror.blockchain.bsc.BscWallet;
import com.fennotix.mirror.blockchain.dto.TransactionDTO;
import com.fennotix.mirror.blockchain.etc.EtcWallet;
import com.fennotix.mirror.blockchain.heco.HecoWallet;
import com.fennotix.mirror.blockchain.okex.OkexWallet;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;

import okhttp3.OkHttpClient;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.web3j.abi.FunctionEncoder;
import org.web3j.abi.datatypes.Function;
import org.web3j.crypto.Credentials;
import org.web3j.crypto.Keys;
import org.web3j.protocol.core.methods.response.TransactionReceipt;

/**
 * Transfers and block scans of the BSC, ETC, HECO and OKEX wallets on the local node.
 */
@ExtendWith(GanacheNode.class)
class EvmChainWalletsNodeTest {

    /**
     * One client shared by every wallet the tests build; the wallets reach the node's RPC URL
     * through it.
     */
    private static final OkHttpClient HTTP = new OkHttpClient();

    /**
     * Set once by deploy and shared by all tests: owner holds the deployed token's whole supply
     * and hands tokens out with callToken.
     */
    private static Credentials owner;

    private static String token;

    @BeforeAll
    static void deploy() {
        owner = newAccount("10");
        token = GanacheNode.deployToken(owner);
    }

    /**
     * These method shapes let the wallets' differently named transfer and scan methods be held the
     * same way; chain binds them by method reference.
     */
    interface Coin {
        TransactionDTO send(String from, String to, String key, BigDecimal amount);
    }

    interface Token {
        TransactionDTO send(String from, String to, String key, String contract, BigDecimal amount);
    }

    interface Scan {
        List<TransactionDTO> read(BigInteger block, String contract, List<String> from, List<String> to);
    }

    /**
     * What the chain wallets share, each signing with a stored (encoded) key.
     */
    record Chain(Coin coin, Token token, Scan scan) {
    }

    /**
     * Builds the wallet for name against the node's URL and chain id; any name other than the
     * first three falls to the default branch, so an unknown name yields the last wallet rather
     * than failing.
     */
    private static Chain chain(String name) {
        String url = GanacheNode.rpcUrl();
        switch (name) {
            case "bsc":
                BscWallet bsc = BscWallet.builder().rpcUrl(url).chainId(CHAIN_ID).okHttpClient(HTTP).build();
                return new Chain(bsc::transferBnb, bsc::transferToken, bsc::getTransactionByBlockNumber);
            case "etc":
                EtcWallet etc = EtcWallet.builder().rpcUrl(url).chainId(CHAIN_ID).okHttpClient(HTTP).build();
                return new Chain(etc::transferEtc, etc::transferToken, etc::getTransactionByBlockNumber);
            case "heco":
                HecoWallet heco = HecoWallet.builder().rpcUrl(url).chainId(CHAIN_ID).okHttpClient(HTTP).build();
                return new Chain(heco::transferBnb, heco::transferToken, heco::getTransactionByBlockNumber);
            default:
                OkexWallet okex = OkexWallet.builder().rpcUrl(url).chainId(CHAIN_ID).okHttpClient(HTTP).build();
                return new Chain(okex::transferBnb, okex::transferToken, okex::getTransactionByBlockNumber);
        }
    }

    private static BigInteger block(TransactionDTO dto) {
        // The block number is read from the node's receipt for the transfer's hash.
        return GanacheNode.receipt(dto.getTransactionHash()).getBlockNumber();
    }

    @ParameterizedTest
    @ValueSource(strings = {"bsc", "etc", "heco", "okex"})
    void scansReportTransfersToWatchedRecipients(String name) {
        Chain wallet = chain(name);
        // The sender gets one coin for gas and value; the recipient is created with none, so
        // everything it holds comes from these transfers.
        Credentials from = newAccount("1");
        String sender = from.getAddress();
        String to = newAccount("0").getAddress();
        // 5_000_000 units at the token's 6 decimals is 5 tokens, enough for the 1.25 sent below.
        callToken(owner, token, "transfer", sender, 5_000_000);

        BigInteger coinBlock = block(wallet.coin().send(sender, to, storedKey(from), new BigDecimal("0.1")));
        BigInteger tokenBlock = block(wallet.token().send(sender, to, storedKey(from), token, new BigDecimal("1.25")));

        assertThat(wallet.scan().read(coinBlock, null, List.of(sender), List.of(to))).singleElement().satisfies(d -> {
            assertThat(d.getToAddress()).isEqualTo(to);
            assertThat(d.getTransferAmount()).isEqualByComparingTo("0.1");
            // The fee is gas used times the fixed gas price: a plain coin transfer uses 21000 gas,
            // and 21000 × 2 gwei = 42000 gwei = 0.000042 coins.
            assertThat(d.getTransactionFee()).isEqualByComparingTo("0.000042");
        });
        // the recipient of a token transfer is the Transfer log's, not the receipt's (the contract)
        assertThat(wallet.scan().read(tokenBlock, token, List.of(sender), List.of(to))).singleElement().satisfies(d -> {
            assertThat(d.getFromAddress()).isEqualTo(sender);
            assertThat(d.getToAddress()).isEqualTo(to);
            assertThat(d.getContractAddress()).isEqualTo(token);
            assertThat(d.getTransferAmount()).isEqualByComparingTo("1.25");
            assertThat(d.getTransactionTimestamp()).isNotNull();
        });
        // Each filter narrows on its own: a sender that did not send, a recipient that did not
        // receive, or a recipient absent from the coin block each leaves nothing.
        assertThat(wallet.scan().read(tokenBlock, token, List.of(owner.getAddress()), null)).isEmpty();
        assertThat(wallet.scan().read(tokenBlock, token, null, List.of(sender))).isEmpty();
        assertThat(wallet.scan().read(coinBlock, null, null, List.of(owner.getAddress()))).isEmpty();

        // the contract given in checksum case finds the same transfer
        assertThat(wallet.scan().read(tokenBlock, Keys.toChecksumAddress(token), null, List.of(to))).hasSize(1);
        // a call of name() is no transfer; coins sent to the token revert (it takes none): nothing to report
        BigInteger callBlock = send(from, token, FunctionEncoder.encode(new Function("name", List.of(), List.of())), BigInteger.ZERO).getBlockNumber();
        assertThat(wallet.scan().read(callBlock, token, null, null)).isEmpty();
        TransactionReceipt reverted = send(from, token, "", BigInteger.TEN);
        assertThat(reverted.isStatusOK()).isFalse();
        // The scan must skip the failed transaction even though the watched address is its
        // recipient.
        assertThat(wallet.scan().read(reverted.getBlockNumber(), null, null, List.of(token))).isEmpty();
    }

    @Test
    void bscReadsTokenRecipientWithItsLeadingZeros() {
        BscWallet bsc = BscWallet.builder().rpcUrl(GanacheNode.rpcUrl()).chainId(CHAIN_ID).okHttpClient(HTTP).build();
        Credentials from = newAccount("1");
        callToken(owner, token, "transfer", from.getAddress(), 1_000_000);
        // All but the last three bytes of this address are zero, so its 32-byte ABI word starts
        // with many more zero bytes than the usual 12 of padding; reading it back must keep the
        // full 40-hex-digit form.
        String to = "0x0000000000000000000000000000000000c0ffee";

        TransactionDTO sent = bsc.transferToken(from.getAddress(), to, storedKey(from), token, new BigDecimal("0.5"));
        TransactionDTO read = bsc.getTransactionDTO(sent.getTransactionHash(), token);

        assertThat(read.getToAddress()).isEqualTo(to);
        assertThat(read.getTransferAmount()).isEqualByComparingTo("0.5");
        assertThat(bsc.getTokenBalance(to, token)).isEqualByComparingTo("0.5");
    }
}
