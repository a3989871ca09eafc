/*
 * Runs BtcWallet and the BTC_SEGWIT BlockChainWallet facade against a bitcoind-style JSON-RPC node
 * that BtcNodeStub starts once for the whole class, using the same rpc credentials the client is
 * built with. All tests share one node and so one chain, but each works in its own node wallet
 * name, so balances, groupings and watched addresses do not leak between tests. The helpers build
 * the usual setup: newKey derives a fresh BIP84 key, watched imports it as a watch-only address,
 * fund mines a block paying to it, and grouped reads one address's amount back from
 * listaddressgroupings.
 */
package com.fennotix.mirror.blockchain.btc;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.within;

import com.fennotix.mirror.basic.web.exception.BusinessException;
import com.fennotix.mirror.blockchain.btc.dto.BtcGetTransactionRespDTO;
import com.fennotix.mirror.blockchain.btc.dto.BtcListAddressGroupingsRespDTO;
import com.fennotix.mirror.blockchain.btc.dto.BtcListunspentRespDTO;
import com.fennotix.mirror.blockchain.btc.dto.BtcRespDTO;
import com.fennotix.mirror.blockchain.btc.dto.BtcSignRawTransactionWithKeyRespDTO;
import com.fennotix.mirror.blockchain.btc.dto.BtcTxInputDTO;
import com.fennotix.mirror.blockchain.btc.dto.BtcTxOutDTO;
import com.fennotix.mirror.blockchain.dto.TransactionDTO;
import com.fennotix.mirror.blockchain.dto.WalletDTO;
import com.fennotix.mirror.blockchain.enums.BlockChainEnum;
import com.fennotix.mirror.blockchain.util.Encrypt64;
import com.fennotix.mirror.blockchain.wallet.BlockChainWallet;
import com.fennotix.mirror.stubs.btc.BtcNodeStub;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * BtcWallet and the BTC_SEGWIT facade against the stand-in bitcoind (stubs/btc-node). Each test uses
 * its own node wallet; addresses are BIP84 wallets made from fresh mnemonics, as users make them.
 */
class BtcWalletNodeTest {

    /**
     * Closed in stopNode; because the chain grows across tests, each test reads block heights
     * afresh instead of assuming them.
     */
    private static BtcNodeStub node;

    private static BtcWallet btc;

    @BeforeAll
    static void startNode() throws Exception {
        // Port 0 lets the node pick its own port, so the client takes its URL from getUrl; the
        // credentials must match those given to the builder below.
        node = BtcNodeStub.start(0, "rpc", "secret");
        btc = BtcWallet.builder().rpcUrl(node.getUrl()).username("rpc").password("secret").build();
    }

    @AfterAll
    static void stopNode() {
        node.close();
    }

    /**
     * Goes through the facade rather than calling createWallet directly, so the mnemonic and
     * hierarchy are built as users get them; the returned mnemonic and private key are Encrypt64
     * forms.
     */
    private static WalletDTO newKey() throws Exception {
        BlockChainWallet facade = BlockChainWallet.builder().blockChain(BlockChainEnum.BTC_SEGWIT).btcWallet(btc).build();
        return facade.createWallet(facade.getMnemonic());
    }

    /** Mines a block whose coinbase pays 50 BTC to the address (the stand-in's funding call). */
    private static void fund(String address) throws Exception {
        // Uses the raw RPC client because generatetoaddress is not part of IBtcWallet; the 1 is
        // the number of blocks to mine.
        btc.btcOkHttpClient().doRequest("generatetoaddress", BtcRespDTO.class, 1, address);
    }

    /**
     * Keys from newKey are not the node's own, so they are imported as watch-only: the node tracks
     * their coins (ismine false, iswatchonly true, as managesNodeWallets checks) but holds no key
     * for them.
     */
    private static WalletDTO watched(String wallet) throws Exception {
        WalletDTO key = newKey();
        btc.importAddress(wallet, key.getAddress());
        return key;
    }

    /**
     * orElseThrow fails the test when the address has no entry at all, instead of reading a
     * missing entry as zero.
     */
    private static BigDecimal grouped(String wallet, String address) {
        return btc.listAddressGroupings(wallet).stream().filter(g -> address.equals(g.getAddress()))
                .findFirst().orElseThrow().getAmount();
    }

    @Test
    void managesNodeWallets() throws Exception {
        // createwallet succeeds once per name; reusing the name and asking getwalletinfo for a
        // name never created both surface as BusinessException.
        assertThat(btc.createClientWallet("manage").getResult()).containsEntry("name", "manage");
        assertThat(btc.getClientWallet("manage").getResult()).containsEntry("walletname", "manage");
        assertThatThrownBy(() -> btc.createClientWallet("manage")).isInstanceOf(BusinessException.class);
        assertThatThrownBy(() -> btc.getClientWallet("missing")).isInstanceOf(BusinessException.class);

        String imported = watched("manage").getAddress();
        assertThat(btc.getAddressInfo("manage", imported).getResult())
                .containsEntry("address", imported).containsEntry("iswatchonly", true).containsEntry("ismine", false);
        // getnewaddress returns a key the node wallet itself holds, so unlike the imported address
        // it reports ismine true.
        String own = btc.getNewAddress("manage");
        assertThat(own).startsWith("bc1q");
        assertThat(btc.getAddressInfo("manage", own).getResult()).containsEntry("ismine", true);
        // The node rejects an unparsable address, and the client raises that as BusinessException.
        assertThatThrownBy(() -> btc.importAddress("manage", "not-an-address")).isInstanceOf(BusinessException.class);
    }

    @Test
    void balancesListEveryAddressOfAGroup() throws Exception {
        btc.createClientWallet("balances");
        WalletDTO a = watched("balances");
        WalletDTO b = watched("balances");
        String own = btc.getNewAddress("balances");
        // Each fund mines a separate 50 BTC coinbase, so a and b hold one output each, 100 BTC in
        // all.
        fund(a.getAddress());
        fund(b.getAddress());
        // One transaction spends a's and b's coins, so the node groups the two addresses:
        // 30 to the wallet's own address, 69.999 back to b, 0.001 fee
        List<BtcTxInputDTO> inputs = btc.btcOkHttpClient().doRequest("/wallet/balances", "listunspent", BtcListunspentRespDTO.class,
                        1, 9999999, new String[]{a.getAddress(), b.getAddress()})
                .getResult().stream().map(u -> new BtcTxInputDTO(u.getTxid(), u.getVout())).toList();
        // The outputs add up to 30 + 69.999 = 99.999 against 100 in, leaving 0.001 as the fee;
        // createRawTransaction only builds the unsigned hex.
        String hex = btc.createRawTransaction("balances", inputs,
                List.of(new BtcTxOutDTO(own, new BigDecimal("30")), new BtcTxOutDTO(b.getAddress(), new BigDecimal("69.999"))));
        // Both plain WIF keys are needed because the inputs belong to two addresses;
        // decodePrivateKey turns the stored Encrypt64 forms back into WIF.
        String signed = btc.btcOkHttpClient().doRequest("/wallet/balances", "signrawtransactionwithkey", BtcSignRawTransactionWithKeyRespDTO.class,
                hex, new String[]{Encrypt64.decodePrivateKey(a.getPrivateKey()), Encrypt64.decodePrivateKey(b.getPrivateKey())}).getResult().getHex();
        btc.btcOkHttpClient().doRequest("/wallet/balances", "sendrawtransaction", BtcRespDTO.class, signed);

        // a stays listed even after its only output is spent, which the zero amount checked next
        // confirms.
        assertThat(btc.listAddressGroupings("balances")).extracting(BtcListAddressGroupingsRespDTO::getAddress)
                .containsExactlyInAnyOrder(a.getAddress(), b.getAddress(), own);
        assertThat(grouped("balances", a.getAddress())).isEqualByComparingTo("0");
        assertThat(grouped("balances", b.getAddress())).isEqualByComparingTo("69.999");
        // getreceivedbyaddress counts coins received, here the 30 paid to own.
        assertThat(btc.getReceivedByAddress("balances", own)).isEqualByComparingTo("30");
        // getbalance "*" counts the wallet's own keys, not the watched addresses
        assertThat(btc.getBalance("balances")).isEqualByComparingTo("30");
    }

    @Test
    void transferBtcSpendsTheSendersOutputs() throws Exception {
        btc.createClientWallet("transfer");
        WalletDTO from = watched("transfer");
        String to = watched("transfer").getAddress();
        fund(from.getAddress());

        // transferBtc takes the key in its stored Encrypt64 form; 50 - 1.5 - 0.0001 leaves 48.4999
        // as change back to from.
        TransactionDTO sent = btc.transferBtc("transfer", from.getAddress(), to, from.getPrivateKey(), new BigDecimal("1.5"), new BigDecimal("0.0001"));
        // A transaction hash is 32 bytes, written as 64 hex characters.
        assertThat(sent.getTransactionHash()).hasSize(64);
        assertThat(grouped("transfer", from.getAddress())).isEqualByComparingTo("48.4999");
        assertThat(grouped("transfer", to)).isEqualByComparingTo("1.5");
        assertThat(btc.getReceivedByAddress("transfer", to)).isEqualByComparingTo("1.5");

        // More than the unspent outputs hold, or a key that does not own them: refused, nothing moves
        assertThatThrownBy(() -> btc.transferBtc("transfer", from.getAddress(), to, from.getPrivateKey(), new BigDecimal("48.4999"), new BigDecimal("0.0001")))
                .isInstanceOf(BusinessException.class).hasMessageContaining("代币余额不足");
        // A well-formed key, but for a different address, so the transfer must fail even though
        // the amount fits.
        String otherKey = newKey().getPrivateKey();
        assertThatThrownBy(() -> btc.transferBtc("transfer", from.getAddress(), to, otherKey, BigDecimal.ONE, BigDecimal.ZERO))
                .isInstanceOf(BusinessException.class);
        // The first refusal asked for 48.4999 + 0.0001 = 48.5 against the 48.4999 unspent; the
        // balance is unchanged after both refusals.
        assertThat(grouped("transfer", from.getAddress())).isEqualByComparingTo("48.4999");
    }

    @Test
    void chainReadsAndBlockScanReportTheTransfer() throws Exception {
        btc.createClientWallet("chain");
        WalletDTO from = watched("chain");
        String to = watched("chain").getAddress();
        fund(from.getAddress());
        // Taken before the transfer, so that listSinceBlock below covers the block holding it.
        String fundedAt = btc.getBestBlockHash();
        String txId = btc.transferBtc("chain", from.getAddress(), to, from.getPrivateKey(), new BigDecimal("2"), new BigDecimal("0.001"))
                .getTransactionHash();

        // By now the transfer is already in a block, so the tip lies above fundedAt.
        BigInteger height = btc.getBlockCount();
        assertThat(btc.getBlockHash(height)).isEqualTo(btc.getBestBlockHash()).isNotEqualTo(fundedAt);
        assertThat(btc.getBlock(btc.getBestBlockHash()).getResult().getTx()).containsExactly(txId);
        BtcGetTransactionRespDTO.BtcGetTransactionDTO tx = btc.getTransaction("chain", txId).getResult();
        // One confirmation means the transfer sits in the tip block.
        assertThat(tx.getConfirmations()).isEqualTo(BigInteger.ONE);
        // -0.001 is the 0.001 fee passed to transferBtc, given a negative sign because the wallet
        // sent it.
        assertThat(new BigDecimal(tx.getFee())).isEqualByComparingTo("-0.001");
        assertThat(btc.getRawTransaction("chain", txId).getResult()).containsEntry("txid", txId);
        // The transactions are read as a raw map, so the check is made on their text form.
        assertThat(btc.listSinceBlock("chain", fundedAt).getResult().get("transactions").toString()).contains(txId);
        // A txid that the wallet has never seen is reported as BusinessException, not as an empty
        // result.
        assertThatThrownBy(() -> btc.getTransaction("chain", "00".repeat(32))).isInstanceOf(BusinessException.class);

        // With from as a watched sender and to as a watched recipient, the block gives exactly one
        // transfer; the fee comes back unsigned, 0.001, where gettransaction gave -0.001.
        assertThat(btc.getTransactionByBlockNumber("chain", height, List.of(from.getAddress()), List.of(to))).singleElement().satisfies(t -> {
            assertThat(t.getTransactionHash()).isEqualTo(txId);
            assertThat(t.getBlockNumber()).isEqualTo(height);
            assertThat(t.getFromAddress()).isEqualTo(from.getAddress());
            assertThat(t.getToAddress()).isEqualTo(to);
            assertThat(t.getTransferAmount()).isEqualByComparingTo("2");
            assertThat(t.getTransactionFee()).isEqualByComparingTo("0.001");
            // blocktime is in seconds
            assertThat(t.getTransactionTimestamp())
                    .isEqualTo(LocalDateTime.ofInstant(Instant.ofEpochSecond(tx.getBlocktime()), ZoneId.systemDefault()))
                    .isCloseTo(LocalDateTime.now(), within(1, ChronoUnit.MINUTES));
        });
        // The watched lists filter by sender (change output) and recipient (output 0)
        assertThat(btc.getTransactionByBlockNumber("chain", height, List.of(to), null)).isEmpty();
        assertThat(btc.getTransactionByBlockNumber("chain", height, null, List.of(from.getAddress()))).isEmpty();

        // a block whose only transaction is not the wallet's (a coinbase to a stranger) has nothing to report
        fund(newKey().getAddress());
        // The block count is read again because fund has just added a block.
        assertThat(btc.getTransactionByBlockNumber("chain", btc.getBlockCount(), null, null)).isEmpty();
    }

    @Test
    void blockChainWalletWithdrawsAndListens() throws Exception {
        btc.createClientWallet("exchange");
        WalletDTO hot = watched("exchange");
        String user = watched("exchange").getAddress();
        fund(hot.getAddress());
        // The facade wraps the same btc client and the node wallet "exchange"; withdraw signs with
        // hot's Encrypt64 key, and the listener lists name hot as sender and user as recipient.
        BlockChainWallet wallet = BlockChainWallet.builder().walletName("exchange").blockChain(BlockChainEnum.BTC_SEGWIT)
                .isWithdraw("0").minWithdrawAmount(new BigDecimal("0.001")).maxWithdrawAmount(BigDecimal.TEN)
                .withdrawAddress(hot.getAddress()).withdrawPrivateKey(hot.getPrivateKey())
                .listenerFromAddress(List.of(hot.getAddress())).listenerToAddress(List.of(user))
                .btcWallet(btc).build();
        // The balance is read per address from the node wallet's view, as the unseen-address case
        // at the end shows: here it is hot's single 50 BTC output.
        assertThat(wallet.getBalance(hot.getAddress())).isEqualByComparingTo("50");

        // 2 lies within the 0.001 to 10 limits set above.
        TransactionDTO sent = wallet.withdraw(user, new BigDecimal("2"));
        BigInteger height = btc.getBlockCount();
        assertThat(sent.getFromAddress()).isEqualTo(hot.getAddress());
        assertThat(wallet.getBalance(user)).isEqualByComparingTo("2");
        // 48 = 50 - 2, so no fee came out of hot's balance, which matches the zero fee the
        // listener reports below.
        assertThat(wallet.getBalance(hot.getAddress())).isEqualByComparingTo("48");
        // The count grows with each block mined on top, so the one extra block below raises it to
        // two.
        assertThat(wallet.getConfirmationByHash(sent.getTransactionHash())).isEqualTo(BigInteger.ONE);
        fund(newKey().getAddress());
        assertThat(wallet.getConfirmationByHash(sent.getTransactionHash())).isEqualTo(BigInteger.TWO);

        // height was read right after withdraw, so it is the block that holds the withdrawal.
        assertThat(wallet.listener(height)).singleElement().satisfies(t -> {
            assertThat(t.getTransactionHash()).isEqualTo(sent.getTransactionHash());
            assertThat(t.getFromAddress()).isEqualTo(hot.getAddress());
            assertThat(t.getToAddress()).isEqualTo(user);
            assertThat(t.getTransferAmount()).isEqualByComparingTo("2");
            assertThat(t.getTransactionFee()).isEqualByComparingTo("0");
        });
        // An address the node wallet has never seen has no balance entry
        String unseen = newKey().getAddress();
        assertThatThrownBy(() -> wallet.getBalance(unseen)).isInstanceOf(BusinessException.class);
    }
}
