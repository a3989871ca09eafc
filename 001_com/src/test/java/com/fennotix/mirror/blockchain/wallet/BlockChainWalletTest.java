/*
 * Tests the multi-chain wallet facade: each test builds it through facade(), which wires one
 * wallet per chain to a local address where nothing listens. The tests check mnemonic generation,
 * and compare address and key derivation against independent web3j and bitcoinj derivations. They
 * also check the refusals of withdraw, deposit and gather. Mnemonics and keys cross the facade in
 * Encrypt64-encoded form, so assertions decode them first. Any request would meet a refused
 * connection, so the expected BusinessException must come from checks that run before one is sent.
 */
package com.fennotix.mirror.blockchain.wallet;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.fennotix.mirror.basic.web.exception.BusinessException;
import com.fennotix.mirror.blockchain.bsc.BscWallet;
import com.fennotix.mirror.blockchain.btc.BtcWallet;
import com.fennotix.mirror.blockchain.dto.TransactionDTO;
import com.fennotix.mirror.blockchain.dto.WalletDTO;
import com.fennotix.mirror.blockchain.enums.BlockChainEnum;
import com.fennotix.mirror.blockchain.etc.EtcWallet;
import com.fennotix.mirror.blockchain.eth.EthWallet;
import com.fennotix.mirror.blockchain.heco.HecoWallet;
import com.fennotix.mirror.blockchain.okex.OkexWallet;
import com.fennotix.mirror.blockchain.tron.TronWallet;
import com.fennotix.mirror.blockchain.util.Encrypt64;

import java.math.BigDecimal;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

import okhttp3.OkHttpClient;
import org.bitcoinj.core.DumpedPrivateKey;
import org.bitcoinj.core.SegwitAddress;
import org.bitcoinj.crypto.MnemonicCode;
import org.bitcoinj.params.MainNetParams;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.tron.trident.core.key.KeyPair;
import org.web3j.crypto.Bip32ECKeyPair;
import org.web3j.crypto.ECKeyPair;
import org.web3j.crypto.Keys;
import org.web3j.crypto.MnemonicUtils;
import org.web3j.utils.Numeric;

class BlockChainWalletTest {

    private static final String WORDS = "abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon about";

    /**
     * Bit that marks a BIP32 index as hardened; 44 | H is the index written 44' in a path.
     */
    private static final int H = Bip32ECKeyPair.HARDENED_BIT;

    /**
     * Set once before all tests and shared by every wallet the facade builds.
     */
    private static String url;

    @BeforeAll
    static void closedPort() throws Exception {
        // A port that was free a moment ago: nothing answers there
        try (ServerSocket socket = new ServerSocket(0)) {
            // The socket closes when the try block ends, which releases the port; the URL keeps
            // only its number, so connections to it are refused.
            url = "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    private static BlockChainWallet.BlockChainWalletBuilder facade(BlockChainEnum chain) {
        OkHttpClient http = new OkHttpClient();
        return BlockChainWallet.builder().blockChain(chain).walletName("w")
                .ethWallet(EthWallet.builder().rpcUrl(url).okHttpClient(http).chainId(1L).build())
                .etcWallet(EtcWallet.builder().rpcUrl(url).okHttpClient(http).chainId(61L).build())
                .bscWallet(BscWallet.builder().rpcUrl(url).okHttpClient(http).chainId(56L).build())
                .hecoWallet(HecoWallet.builder().rpcUrl(url).okHttpClient(http).chainId(128L).build())
                .okexWallet(OkexWallet.builder().rpcUrl(url).okHttpClient(http).chainId(66L).build())
                .btcWallet(BtcWallet.builder().rpcUrl(url).username("u").password("p").build())
                .tronWallet(TronWallet.builder().rpcUrl(url).grpcEndpoint(url.substring(7)).grpcEndpointSolidity(url.substring(7)).build());
    }

    // Independent derivation (web3j BIP32) of the private key at a path
    private static String web3jKey(int... path) {
        // The seed comes from the fixed words with an empty passphrase. The path is derived from
        // the master key of that seed, and the private key is printed as 64 hex digits without a
        // prefix. Zero-padding keeps the full 32-byte length when the key starts with zero bytes.
        byte[] seed = MnemonicUtils.generateSeed(WORDS, "");
        return Numeric.toHexStringNoPrefixZeroPadded(
                Bip32ECKeyPair.deriveKeyPair(Bip32ECKeyPair.generateKeyPair(seed), path).getPrivateKey(), 64);
    }

    @Test
    void getMnemonicGivesFreshEncodedTwelveWords() throws Exception {
        BlockChainWallet wallet = facade(BlockChainEnum.ETHEREUM).build();
        String first = wallet.getMnemonic();
        List<String> words = Encrypt64.decodeMnemonic(first);
        assertThat(words).hasSize(12);
        // check throws on an unknown word or a wrong checksum, so the phrase must be valid and not
        // just twelve words long.
        MnemonicCode.INSTANCE.check(words);
        // A second call must draw new entropy rather than return the same phrase.
        assertThat(wallet.getMnemonic()).isNotEqualTo(first);
    }

    @Test
    void createWalletDerivesStandardAddresses() throws Exception {
        // createWallet takes the phrase in the same encoded form getMnemonic returns.
        String mnemonic = Encrypt64.encodeMnemonic(Arrays.asList(WORDS.split(" ")));
        // Path m/44'/60'/0'/0/0: the last two unhardened indexes pick the external chain and its
        // first address.
        String ethKey = web3jKey(44 | H, 60 | H, H, 0, 0);
        String ethAddress = "0x" + Keys.getAddress(ECKeyPair.create(Numeric.toBigInt(ethKey)).getPublicKey());
        // Pins the independent derivation itself, so a change in web3j shows here rather than as a
        // facade failure.
        assertThat(ethAddress).isEqualTo("0x9858effd232b4033e47d90003d41ec34ecaeda94");

        // The three chains share the Ethereum path and address format, so each must yield this
        // same address.
        for (BlockChainEnum chain : Arrays.asList(BlockChainEnum.ETHEREUM, BlockChainEnum.ETHEREUM_CLASSIC, BlockChainEnum.BNB_SMART_CHAIN)) {
            WalletDTO wallet = facade(chain).build().createWallet(mnemonic);
            assertThat(wallet.getAddress()).as(chain.name()).isEqualTo(ethAddress);
            // Compared as numbers so a hex prefix or padding in the decoded key does not matter.
            assertThat(Numeric.toBigInt(Encrypt64.decodePrivateKey(wallet.getPrivateKey()))).isEqualTo(Numeric.toBigInt(ethKey));
            assertThat(Encrypt64.decodeMnemonic(wallet.getMnemonic())).containsExactly(WORDS.split(" "));
        }

        // BIP84 test vector, m/84'/0'/0'/0/0
        WalletDTO btc = facade(BlockChainEnum.BTC_SEGWIT).build().createWallet(mnemonic);
        assertThat(btc.getAddress()).isEqualTo("bc1qcr8te4kr609gcawutmrza0j4xv80jy8z306fyu");
        // The BTC private key decodes to WIF text, not hex.
        String wif = Encrypt64.decodePrivateKey(btc.getPrivateKey());
        assertThat(wif).isEqualTo("KyZpNDKnfs94vbrwhJneDi77V6jF64PWPF8x5cdJb8ifgg2DUc9d");
        // Rebuilds the bech32 address from the WIF key with bitcoinj, proving the returned key and
        // address belong together.
        assertThat(SegwitAddress.fromKey(MainNetParams.get(), DumpedPrivateKey.fromBase58(MainNetParams.get(), wif).getKey()).toBech32())
                .isEqualTo(btc.getAddress());

        // Tron uses coin type 195 on the same path shape.
        String tronKey = web3jKey(44 | H, 195 | H, H, 0, 0);
        WalletDTO tron = facade(BlockChainEnum.TRON).build().createWallet(mnemonic);
        // Base58Check Tron addresses start with T.
        assertThat(tron.getAddress()).isEqualTo(new KeyPair(tronKey).toBase58CheckAddress()).startsWith("T");
        // Here the decoded key must equal the 64-digit hex string exactly, unlike the numeric
        // compare used for the Ethereum-style chains.
        assertThat(Encrypt64.decodePrivateKey(tron.getPrivateKey())).isEqualTo(tronKey);
    }

    @Test
    void createWalletRefusesChainsWithoutMnemonicSupport() {
        String mnemonic = Encrypt64.encodeMnemonic(Arrays.asList(WORDS.split(" ")));
        for (BlockChainEnum chain : Arrays.asList(BlockChainEnum.HECO, BlockChainEnum.OKEX)) {
            // Both chains have wallets wired in facade(), yet createWallet with a mnemonic must
            // throw BusinessException for them.
            assertThatThrownBy(() -> facade(chain).build().createWallet(mnemonic))
                    .isInstanceOf(BusinessException.class).hasMessageContaining("找不到区块链");
        }
    }

    @Test
    void chainInterfacesAgreeWithFacade() throws Exception {
        BlockChainWallet eth = facade(BlockChainEnum.ETHEREUM).build();
        BlockChainWallet bsc = facade(BlockChainEnum.BNB_SMART_CHAIN).build();
        BlockChainWallet tron = facade(BlockChainEnum.TRON).build();
        BlockChainWallet etc = facade(BlockChainEnum.ETHEREUM_CLASSIC).build();

        // Each per-chain createWallet makes its own random mnemonic, and the facade must then
        // derive the same address from that mnemonic.
        WalletDTO w = eth.getEthWallet().createWallet();
        // getPrivateKeyByMnemonic returns the key in decoded form, matching what decodePrivateKey
        // yields from the DTO.
        assertThat(eth.getEthWallet().getPrivateKeyByMnemonic(w.getMnemonic())).isEqualTo(Encrypt64.decodePrivateKey(w.getPrivateKey()));
        assertThat(eth.createWallet(w.getMnemonic()).getAddress()).isEqualTo(w.getAddress());

        w = bsc.getBscWallet().createWallet();
        assertThat(bsc.getBscWallet().getPrivateKeyByMnemonic(w.getMnemonic())).isEqualTo(Encrypt64.decodePrivateKey(w.getPrivateKey()));
        assertThat(bsc.createWallet(w.getMnemonic()).getAddress()).isEqualTo(w.getAddress());

        w = tron.getTronWallet().createWallet();
        assertThat(tron.getTronWallet().getPrivateKeyByMnemonic(w.getMnemonic())).isEqualTo(Encrypt64.decodePrivateKey(w.getPrivateKey()));
        assertThat(tron.createWallet(w.getMnemonic()).getAddress()).isEqualTo(w.getAddress());

        // For ETC only the address is compared.
        w = etc.getEtcWallet().createWallet();
        assertThat(etc.createWallet(w.getMnemonic()).getAddress()).isEqualTo(w.getAddress());
    }

    @Test
    void withdrawRefusesBeforeAnyNetworkCall() {
        // One builder serves all three cases; each isWithdraw call overwrites the flag before the
        // next build.
        BlockChainWallet.BlockChainWalletBuilder b = facade(BlockChainEnum.BNB_SMART_CHAIN)
                .minWithdrawAmount(BigDecimal.ONE).maxWithdrawAmount(BigDecimal.TEN);
        // An empty flag refuses withdrawal, while "0" enables it.
        assertThatThrownBy(() -> b.isWithdraw("").build().withdraw("0xabc", BigDecimal.ONE))
                .isInstanceOf(BusinessException.class).hasMessageContaining("该币种无法提现");
        BlockChainWallet enabled = b.isWithdraw("0").build();
        // 0.5 is below the minimum of 1, and the message carries that bound.
        assertThatThrownBy(() -> enabled.withdraw("0xabc", new BigDecimal("0.5")))
                .isInstanceOf(BusinessException.class).hasMessageContaining("提现金额小于1");
        // 10.01 is just above the maximum of 10, so the upper bound is checked on the exact
        // decimal.
        assertThatThrownBy(() -> enabled.withdraw("0xabc", new BigDecimal("10.01")))
                .isInstanceOf(BusinessException.class).hasMessageContaining("提现金额大于10");
    }

    @Test
    void depositAndGatherRefuseBeforeAnyNetworkCall() {
        BlockChainWallet.BlockChainWalletBuilder b = facade(BlockChainEnum.TRON)
                .minDepositAmount(BigDecimal.ONE).minGatherAmount(BigDecimal.TEN);
        // Only hash and amount are set; 0.9 is below the minimum deposit of 1.
        TransactionDTO small = new TransactionDTO();
        small.setTransactionHash("00");
        small.setTransferAmount(new BigDecimal("0.9"));
        // For deposit and gather, "1" disables and "0" enables.
        assertThatThrownBy(() -> b.isDeposit("1").build().deposit(small))
                .isInstanceOf(BusinessException.class).hasMessageContaining("该币种无法充值");
        assertThatThrownBy(() -> b.isDeposit("0").build().deposit(small))
                .isInstanceOf(BusinessException.class).hasMessageContaining("充值金额小于1");

        // TEN meets the gather minimum, so here the expected message is the disabled-flag one.
        assertThatThrownBy(() -> b.isGather("1").build().gatherByRate("Tfrom", "key", BigDecimal.TEN))
                .isInstanceOf(BusinessException.class).hasMessageContaining("该币种无法归集");
        // 9.99 is just below the gather minimum of 10.
        assertThatThrownBy(() -> b.isGather("0").build().gatherByRate("Tfrom", "key", new BigDecimal("9.99")))
                .isInstanceOf(BusinessException.class).hasMessageContaining("归集金额小于10");
    }
}
