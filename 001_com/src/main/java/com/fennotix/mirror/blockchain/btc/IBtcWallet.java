package com.fennotix.mirror.blockchain.btc;

import com.google.common.collect.ImmutableList;
import com.fennotix.mirror.basic.common.code.CommonStatusCode;
import com.fennotix.mirror.basic.web.exception.BusinessException;
import com.fennotix.mirror.blockchain.btc.dto.BtcCreateClientWalletRespDTO;
import com.fennotix.mirror.blockchain.btc.dto.BtcGetAddressInfoRespDTO;
import com.fennotix.mirror.blockchain.btc.dto.BtcGetBlockRespDTO;
import com.fennotix.mirror.blockchain.btc.dto.BtcGetClientWalletRespDTO;
import com.fennotix.mirror.blockchain.btc.dto.BtcGetRawTransactionRespDTO;
import com.fennotix.mirror.blockchain.btc.dto.BtcGetTransactionRespDTO;
import com.fennotix.mirror.blockchain.btc.dto.BtcListAddressGroupingsRespDTO;
import com.fennotix.mirror.blockchain.btc.dto.BtcListSinceBlockRespDTO;
import com.fennotix.mirror.blockchain.dto.TransactionDTO;
import com.fennotix.mirror.blockchain.dto.WalletDTO;
import com.fennotix.mirror.blockchain.util.Encrypt64;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;

import org.apache.commons.codec.binary.Hex;
import org.bitcoinj.core.NetworkParameters;
import org.bitcoinj.core.SegwitAddress;
import org.bitcoinj.crypto.ChildNumber;
import org.bitcoinj.crypto.DeterministicHierarchy;
import org.bitcoinj.crypto.DeterministicKey;
import org.bitcoinj.params.MainNetParams;

/**
 * btc接口
 * Node calls go to a bitcoind JSON-RPC endpoint; methods taking a client wallet name address
 * that wallet on the node.
 */
public interface IBtcWallet {

    /**
     * BIP84 prefix m/84'/0'/0'/0 (native SegWit, mainnet, account 0, external chain). Leaf 0 is
     * appended, giving m/84'/0'/0'/0/0, the first receiving address of standard wallets.
     */
    ImmutableList<ChildNumber> BIP84_BTC_ACCOUNT_ZERO_PATH = ImmutableList.of(
            new ChildNumber(84, true),
            ChildNumber.ZERO_HARDENED,
            ChildNumber.ZERO_HARDENED,
            ChildNumber.ZERO
    );

    /**
     * 创建钱包
     * 使用给定的助记词和派生层级生成 bc1q 地址
     * The private key is stored as a compressed-key WIF, the form signrawtransactionwithkey takes.
     * The caller must build the hierarchy from mnemonicList with an empty passphrase.
     *
     * @param mnemonicList           助记词列表
     * @param deterministicHierarchy 派生层级
     * @return WalletDTO mnemonic privateKey 使用加密方式存储
     */
    default WalletDTO createWallet(List<String> mnemonicList, DeterministicHierarchy deterministicHierarchy) {
        NetworkParameters params = MainNetParams.get();
        DeterministicKey deterministicKey = deterministicHierarchy.deriveChild(
                BIP84_BTC_ACCOUNT_ZERO_PATH, false, true, new ChildNumber(0)
        );
        String address = SegwitAddress.fromKey(params, deterministicKey).toBech32();
        String privateKey = deterministicKey.getPrivateKeyAsWiF(params);
        String publicKey = Hex.encodeHexString(deterministicKey.getPubKey());

        WalletDTO wallet = new WalletDTO();
        wallet.setAddress(address);
        wallet.setMnemonic(Encrypt64.encodeMnemonic(mnemonicList));
        wallet.setPrivateKey(Encrypt64.encodePrivateKey(privateKey));
        wallet.setPublicKey(publicKey);
        // Inputs are fixed, so a failed decode throws instead of retrying.
        if (Encrypt64.decodeMnemonic(wallet.getMnemonic()) == null) {
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("mnemonic"));
        }
        if (Encrypt64.decodePrivateKey(wallet.getPrivateKey()) == null) {
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("private_key"));
        }
        return wallet;
    }

    /**
     * 创建节点钱包 createwallet
     */
    BtcCreateClientWalletRespDTO createClientWallet(String walletClientName);

    /**
     * 查询节点钱包 getwalletinfo
     */
    BtcGetClientWalletRespDTO getClientWallet(String clientWalletName);

    /**
     * 导入观察地址 importaddress
     */
    void importAddress(String clientWalletName, String address);

    /**
     * 生成新地址 getnewaddress
     */
    String getNewAddress(String clientWalletName);

    /**
     * 查询地址信息 getaddressinfo
     */
    BtcGetAddressInfoRespDTO getAddressInfo(String clientWalletName, String address);

    /**
     * 地址余额分组 listaddressgroupings
     */
    List<BtcListAddressGroupingsRespDTO> listAddressGroupings(String clientWalletName);

    /**
     * 地址收款总额 getreceivedbyaddress
     */
    BigDecimal getReceivedByAddress(String clientWalletName, String address);

    /**
     * 钱包余额 getbalance
     */
    BigDecimal getBalance(String clientWalletName);

    /**
     * 查询地址未花费输出 (区块浏览器)
     */
    BtcListAddressGroupingsRespDTO getBtcUtxo(String address);

    /**
     * 转账 btc
     *
     * @param privateKey Encrypt64 编码的 WIF 私钥
     */
    TransactionDTO transferBtc(String clientWalletName, String fromAddress, String toAddress, String privateKey, BigDecimal amount, BigDecimal fee);

    /**
     * 最新区块哈希 getbestblockhash
     */
    String getBestBlockHash();

    /**
     * 区块高度 getblockcount
     */
    BigInteger getBlockCount();

    /**
     * 区块哈希 getblockhash
     */
    String getBlockHash(BigInteger blockNumber);

    /**
     * 区块 getblock
     */
    BtcGetBlockRespDTO getBlock(String blockHash);

    /**
     * 区块后的交易 listsinceblock
     */
    BtcListSinceBlockRespDTO listSinceBlock(String clientWalletName, String blockHash);

    /**
     * 钱包交易 gettransaction
     */
    BtcGetTransactionRespDTO getTransaction(String clientWalletName, String txId);

    /**
     * 原始交易 getrawtransaction
     */
    BtcGetRawTransactionRespDTO getRawTransaction(String clientWalletName, String txId);

    /**
     * 根据区块号解析钱包相关交易，按监听地址过滤
     */
    List<TransactionDTO> getTransactionByBlockNumber(String clientWalletName, BigInteger blockNumber, List<String> listenerFromAddress, List<String> listenerToAddress);
}
