package com.fennotix.mirror.blockchain.eth;

import com.google.common.collect.ImmutableList;
import com.fennotix.mirror.basic.common.code.CommonStatusCode;
import com.fennotix.mirror.basic.web.exception.BusinessException;
import com.fennotix.mirror.blockchain.dto.TransactionDTO;
import com.fennotix.mirror.blockchain.dto.WalletDTO;
import com.fennotix.mirror.blockchain.util.Encrypt64;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.List;

import org.bitcoinj.crypto.ChildNumber;
import org.bitcoinj.crypto.DeterministicHierarchy;
import org.bitcoinj.crypto.DeterministicKey;
import org.bitcoinj.crypto.HDKeyDerivation;
import org.bitcoinj.crypto.MnemonicCode;
import org.web3j.crypto.ECKeyPair;
import org.web3j.crypto.Keys;
import org.web3j.protocol.core.methods.response.EthBlock;
import org.web3j.protocol.core.methods.response.Transaction;
import org.web3j.protocol.core.methods.response.TransactionReceipt;

/**
 * 
 * eth接口
 *
 */
public interface IEthWallet {


    /**
     * BIP44 prefix m/44'/60'/0'/0. Purpose 44 and coin type 60 are hardened, account 0 is
     * hardened, and external chain 0 is not. Every derivation below appends leaf index 0, which
     * gives m/44'/60'/0'/0/0. Changing any element changes every address derived from an existing
     * mnemonic, so stored wallets would no longer match their keys.
     */
    ImmutableList<ChildNumber> BIP44_ETH_ACCOUNT_ZERO_PATH = ImmutableList.of(
            new ChildNumber(44, true),
            new ChildNumber(60, true),
            ChildNumber.ZERO_HARDENED,
            ChildNumber.ZERO
    );

    /**
     * 创建钱包
     * 生成新的随机助记词并派生地址
     *
     * @return WalletDTO mnemonic privateKey 使用加密方式存储 decodeMnemonic和decodePrivateKey检测成功
     * @throws Exception 异常 如果钱包创建出错
     */
    default WalletDTO createWallet() throws Exception {
        // 创建随机熵
        SecureRandom secureRandom = new SecureRandom();
        // 生成16个字节的随机数
        byte[] entropy = new byte[16];
        // 使用安全随机数填充到字节数组
        secureRandom.nextBytes(entropy);
        // 生成助记词
        List<String> mnemonicList = MnemonicCode.INSTANCE.toMnemonic(entropy);
        // 定义助记词修饰符(密码)
        String mnemonicCode = "";
        // 调用PBKDF2 function 生成种子
        byte[] seed = MnemonicCode.toSeed(mnemonicList, mnemonicCode);
        // 创建种子的HMAC-SHA512摘要
        DeterministicKey masterPrivateKey = HDKeyDerivation.createMasterPrivateKey(seed);
        // 从 m/44'/60'/0'/0 父节点开始派生节点
        DeterministicHierarchy deterministicHierarchy = new DeterministicHierarchy(masterPrivateKey);
        // 生成节点
        DeterministicKey deterministicKey = deterministicHierarchy.deriveChild(
                BIP44_ETH_ACCOUNT_ZERO_PATH, false, true, new ChildNumber(0)
        );

        // getPrivKeyBytes gives the 32-byte secp256k1 private key, and ECKeyPair derives the
        // 64-byte uncompressed public key from it.
        byte[] bytes = deterministicKey.getPrivKeyBytes();
        ECKeyPair keyPair = ECKeyPair.create(bytes);
        // Keys.getAddress returns the last 20 bytes of the public key's Keccak-256 hash as 40
        // lowercase hex digits with no prefix. So the prefix is added here, and no checksum casing
        // is applied.
        String address = "0x" + Keys.getAddress(keyPair.getPublicKey());
        // BigInteger.toString(16) drops leading zeros, so the key is not always 64 hex digits; a
        // key whose first byte is 0x00 yields 62. Anything that parses this string must not assume
        // a fixed width. The public key string behaves the same way, with up to 128 digits.
        String privateKey = "0x" + keyPair.getPrivateKey().toString(16);
        String publicKey = "0x" + keyPair.getPublicKey().toString(16);

        // 生成的钱包
        WalletDTO wallet = new WalletDTO();
        wallet.setAddress(address);
        // The 16 bytes of entropy give a 12-word mnemonic: 128 bits plus a 4-bit checksum is 132
        // bits, and 132 / 11 = 12. Only the mnemonic and the private key are stored encoded; the
        // address and public key stay plain.
        wallet.setMnemonic(Encrypt64.encodeMnemonic(mnemonicList));
        wallet.setPrivateKey(Encrypt64.encodePrivateKey(privateKey));
        wallet.setPublicKey(publicKey);
        // 检测解码mnemonic和privateKey，失败则重新创建
        List<String> decodeMnemonic = Encrypt64.decodeMnemonic(wallet.getMnemonic());
        // Each encoded value is decoded once before returning, so no wallet is handed out that
        // cannot be read back. On failure the whole wallet is discarded and regenerated, fresh
        // entropy included. The method returns only when both values round-trip.
        if (decodeMnemonic == null) {
            return createWallet();
        }
        String decodePrivateKey = Encrypt64.decodePrivateKey(wallet.getPrivateKey());
        if (decodePrivateKey == null) {
            return createWallet();
        }
        return wallet;
    }

    /**
     * 创建钱包
     * 使用给定的助记词和派生层级生成地址
     *
     * @param mnemonicList           助记词列表
     * @param deterministicHierarchy 派生层级
     * @return WalletDTO mnemonic privateKey 使用加密方式存储
     */
    default WalletDTO createWallet(List<String> mnemonicList, DeterministicHierarchy deterministicHierarchy) {
        // Uses the same path and leaf as the no-argument createWallet and getPrivateKeyByMnemonic,
        // so all three yield the same key for the same seed. The key comes only from
        // deterministicHierarchy; mnemonicList is stored but not used for derivation. The caller
        // must therefore build the hierarchy from that mnemonic with an empty passphrase, or the
        // stored mnemonic will not reproduce this key.
        DeterministicKey deterministicKey = deterministicHierarchy.deriveChild(
                BIP44_ETH_ACCOUNT_ZERO_PATH, false, true, new ChildNumber(0)
        );
        byte[] bytes = deterministicKey.getPrivKeyBytes();
        ECKeyPair keyPair = ECKeyPair.create(bytes);
        String address = "0x" + Keys.getAddress(keyPair.getPublicKey());
        String privateKey = "0x" + keyPair.getPrivateKey().toString(16);
        String publicKey = "0x" + keyPair.getPublicKey().toString(16);

        // 生成的钱包
        WalletDTO wallet = new WalletDTO();
        wallet.setAddress(address);
        wallet.setMnemonic(Encrypt64.encodeMnemonic(mnemonicList));
        wallet.setPrivateKey(Encrypt64.encodePrivateKey(privateKey));
        wallet.setPublicKey(publicKey);
        // 检测解码mnemonic和privateKey
        List<String> decodeMnemonic = Encrypt64.decodeMnemonic(wallet.getMnemonic());
        // The inputs here are fixed, so a retry would only repeat the same result. A decode
        // failure throws instead, and the argument names which value failed.
        if (decodeMnemonic == null) {
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("mnemonic"));
        }
        String decodePrivateKey = Encrypt64.decodePrivateKey(wallet.getPrivateKey());
        if (decodePrivateKey == null) {
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("private_key"));
        }
        return wallet;
    }

    /**
     * 根据加密后的助记词查询私钥
     *
     * @param mnemonic 加密后mnemonic
     * @return 返回私钥
     */
    default String getPrivateKeyByMnemonic(String mnemonic) {
        // Takes the encoded form written by createWallet. The passphrase must stay the empty
        // string used at creation; any other value gives a different seed and a different key.
        List<String> mnemonicList = Encrypt64.decodeMnemonic(mnemonic);
        // 定义助记词修饰符(密码)
        String mnemonicCode = "";
        // 调用PBKDF2 function 生成种子
        byte[] seed = MnemonicCode.toSeed(mnemonicList, mnemonicCode);
        // 创建种子的HMAC-SHA512摘要
        DeterministicKey masterPrivateKey = HDKeyDerivation.createMasterPrivateKey(seed);
        // 从 m/44'/60'/0'/0 父节点开始派生节点
        DeterministicHierarchy deterministicHierarchy = new DeterministicHierarchy(masterPrivateKey);
        // 生成节点
        DeterministicKey deterministicKey = deterministicHierarchy.deriveChild(
                BIP44_ETH_ACCOUNT_ZERO_PATH, false, true, new ChildNumber(0)
        );

        byte[] bytes = deterministicKey.getPrivKeyBytes();
        ECKeyPair keyPair = ECKeyPair.create(bytes);
        // Produces the same unpadded hex string that the no-argument createWallet encoded for this
        // mnemonic.
        return "0x" + keyPair.getPrivateKey().toString(16);
    }

    /**
     * 获取余额
     *
     * @param address         地址
     * @param contractAddress 合约地址
     * @return 返回余额
     */
    BigDecimal getBalance(String address, String contractAddress);

    /**
     * 获取eth余额
     *
     * @param address 地址
     * @return 返回余额
     */
    BigDecimal getBalance(String address);

    /**
     * 获取指定代币余额
     *
     * @param address 地址
     * @param token   代币 usdt ...
     * @return 返回代币余额
     */
    BigDecimal getTokenBalance(String address, String token);

    /**
     * 转账 eth
     *
     * @param sourceAddress    源地址
     * @param destinationAddress 目的地址
     * @param privateKey       私钥
     * @param amount           金额
     * @param decode           私钥是否需要解码
     * @return 返回交易详细对象的内部类请核对对象内部数据
     */
    TransactionDTO transferEth(String sourceAddress, String destinationAddress, String privateKey, BigDecimal amount, boolean decode);

    /**
     * 使用公用手续费转账 eth
     *
     * @param sourceAddress      源地址
     * @param destinationAddress 目的地址
     * @param privateKey         私钥
     * @param amount             金额
     * @return 返回交易详细对象的内部类请核对对象内部数据
     */
    TransactionDTO transferEthWithFee(String sourceAddress, String destinationAddress, String privateKey, BigDecimal amount);

    /**
     * 按照指定价格比例转账 eth
     * 使用公用gas，gas=当前平均gas*价格比例
     *
     * @param sourceAddress      源地址
     * @param destinationAddress 目的地址
     * @param privateKey         私钥
     * @param amount             金额
     * @param gasRatio           使用gas比例
     * @return 返回交易详细对象的内部类请核对对象内部数据
     */
    TransactionDTO transferEthSpecifyGasPriceRate(String sourceAddress, String destinationAddress, String privateKey, BigDecimal amount, BigDecimal gasRatio);

    /**
     * 描述: 使用指定nonce转账.
     * 可以指定这笔交易的nonce值，通过不同的GasPrice进行加速或取消等待中的交易
     *
     * @param sourceAddress      源地址
     * @param destinationAddress 目的地址
     * @param privateKey         私钥
     * @param amount             转账金额 默认eth
     * @param nonce              指定nonce
     * @param gasLimit           指定gas限制
     * @param gasPrice           指定gas价格
     * @return 返回交易详细对象的内部类请核对对象内部数据
     */
    TransactionDTO transferEthByNonce(String sourceAddress, String destinationAddress, String privateKey, BigDecimal amount,
                                      BigInteger nonce, BigInteger gasLimit, BigInteger gasPrice);

    /**
     * 转账指定的代币
     *
     * @param sourceAddress      源地址
     * @param destinationAddress 目的地址
     * @param privateKey         私钥
     * @param contractAddress    合约地址
     * @param amount             转账金额
     * @param decode             私钥是否需要解码
     * @return 返回交易详细对象的内部类请核对对象内部数据
     */
    TransactionDTO transferToken(String sourceAddress, String destinationAddress, String privateKey, String contractAddress, BigDecimal amount, boolean decode);

    /**
     * 按照指定价格比例转账
     * 使用公用gas，gas=当前平均gas*价格比例
     *
     * @param sourceAddress      源地址
     * @param destinationAddress 目的地址
     * @param privateKey         私钥
     * @param contractAddress    合约地址
     * @param amount             转账金额
     * @param gasRatio           使用gas比例
     * @return 返回交易详细对象的内部类请核对对象内部数据
     */
    TransactionDTO transferTokenSpecifyGasPriceRate(String sourceAddress, String destinationAddress, String privateKey, String contractAddress, BigDecimal amount, BigDecimal gasRatio);

    /**
     * 描述: 使用指定nonce转账.
     * 可以指定这笔交易的nonce值，通过不同的GasPrice进行加速或取消等待中的交易
     *
     * @param sourceAddress      源地址
     * @param destinationAddress 目的地址
     * @param privateKey         私钥
     * @param contractAddress    合约地址
     * @param amount             转账金额
     * @param nonce              指定nonce
     * @param gasLimit           指定gas限制
     * @param gasPrice           指定gas价格
     * @return 返回交易详细对象的内部类请核对对象内部数据
     */
    TransactionDTO transferTokenByNonce(String sourceAddress, String destinationAddress, String privateKey, String contractAddress, BigDecimal amount,
                                        BigInteger nonce, BigInteger gasLimit, BigInteger gasPrice);

    /**
     * 转账
     * 合约地址为空 转账 eth
     * 合约地址不为空 转账指定 token
     *
     * @param sourceAddress      源地址
     * @param destinationAddress 目的地址
     * @param privateKey         私钥
     * @param contractAddress    合约地址
     * @param amount             金额
     * @param decode             私钥是否需要解码
     * @return 返回交易详细对象的内部类请核对对象内部数据
     */
    TransactionDTO transfer(String sourceAddress, String destinationAddress, String privateKey, String contractAddress, BigDecimal amount, boolean decode);

    /**
     * 按照指定价格比例转账
     * 使用公用gas，gas=当前平均gas*价格比例
     *
     * @param sourceAddress      源地址
     * @param destinationAddress 目的地址
     * @param privateKey         私钥
     * @param contractAddress    合约地址
     * @param amount             金额
     * @param gasRatio           使用gas比例
     * @return 返回交易详细对象的内部类请核对对象内部数据
     */
    TransactionDTO transferSpecifyGasPriceRate(String sourceAddress, String destinationAddress, String privateKey, String contractAddress, BigDecimal amount, BigDecimal gasRatio);

    /**
     * 获取最新区块号
     *
     * @return 返回最新区块编号
     */
    BigInteger getBlockNumber();

    /**
     * 获取区块信息
     *
     * @param blockNumber 指定区块编号
     * @return 返回区块对象
     */
    EthBlock.Block getBlockByNumber(BigInteger blockNumber);

    /**
     * 获取nonce
     *
     * @param address 地址
     * @return 返回指定地址的nonce
     */
    BigInteger getNonce(String address);

    /**
     * 获取平均gas价格
     *
     * @return 返回当前平均gas价格
     */
    BigInteger getGasPrice();

    /**
     * 获取生产环境gas
     *
     * @return 返回当前生产环境gas价格
     */
    BigInteger getProdGasPrice();

    /**
     * 估算gas
     *
     * @param sourceAddress      源地址
     * @param destinationAddress 目的地址
     * @param data               交易数据
     * @return 返回估算的gas
     */
    BigInteger getEstimateGas(String sourceAddress, String destinationAddress, String data);

    /**
     * 查询交易
     *
     * @param transactionHash 交易hash
     * @return 返回交易
     */
    Transaction getTransaction(String transactionHash);

    /**
     * 查询交易详情
     *
     * @param transactionHash 交易hash
     * @return 返回交易详情
     */
    TransactionReceipt getTransactionReceipt(String transactionHash);

    /**
     * 获取代币名称
     *
     * @param contractAddress 合约地址
     * @return 返回代币名称
     */
    String getTokenName(String contractAddress);

    /**
     * 获取代币符号
     *
     * @param contractAddress 合约地址
     * @return 返回代币符号
     */
    String getTokenSymbol(String contractAddress);

    /**
     * 查询代币精度
     *
     * @param contractAddress 合约地址
     * @return 返回代币精度
     */
    BigInteger getTokenDecimals(String contractAddress);

    /**
     * 获取代币发行总量
     *
     * @param contractAddress 合约地址
     * @return 返回代币发行总量
     */
    BigDecimal getTokenTotalSupply(String contractAddress);

    /**
     * 查询给定地址授权额度
     *
     * @param fromAddress     源地址
     * @param toAddress       目的地址
     * @param contractAddress 合约地址
     * @return 返回给定源地址到目的地址授权额度
     */
    Object getAllowanceAmount(String fromAddress, String toAddress, String contractAddress);

    /**
     * 根据精度计算
     *
     * @param amount   代币余额
     * @param decimals 代币精度
     * @return 返回实际金额
     */
    BigDecimal getDecimalAmount(BigInteger amount, int decimals);

    /**
     * 根据区块号，解析整个区块内的交易
     * 按照需要监听的地址去进行过滤
     *
     * @param blockNumber 某个区块号
     * @param contractAddress           合约地址 可为空
     * @param listenerFromAddress       监听源地址 可为空
     * @param listenerToAddress         监听目的地址 可为空
     * @return 需要监听的地址翻译的交易 如果监听地址在交易源地址或者目的地址出现则保留需要的交易数据
     */
    List<TransactionDTO> getTransactionByBlockNumber(BigInteger blockNumber, String contractAddress, List<String> listenerFromAddress,
                                                      List<String> listenerToAddress);

    /**
     * 查询交易详情
     *
     * @param txHash          交易hash
     * @param contractAddress 合约地址 可为空
     * @return 返回监听地址的交易
     */
    TransactionDTO getTransactionDTO(String txHash, String contractAddress);

    /**
     * 估算交易费用
     *
     * @param sourceAddress      源地址
     * @param destinationAddress 目的地址
     * @return 估算交易费用 = gas * price
     */
    BigDecimal getTransactionFee(String sourceAddress, String destinationAddress);
}
