package com.fennotix.mirror.blockchain.bsc;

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
 * Key derivation for wallets. All three default methods must use the same passphrase, the path
 * BIP44_BSC_ACCOUNT_ZERO_PATH and child index 0, giving m/44'/60'/0'/0/0. Otherwise a stored
 * mnemonic no longer reproduces the stored private key. getPrivateKeyByMnemonic expects the
 * Encrypt64-encoded mnemonic as stored by createWallet, not the plain words.
 */
public interface IBscWallet {

    /**
     * 密钥路径
     * BIP44: m/purpose'/coin_type'/account'/change/address_index
     * 即 m/44'/60'/0'/0
     */
    ImmutableList<ChildNumber> BIP44_BSC_ACCOUNT_ZERO_PATH = ImmutableList.of(new ChildNumber(44, true), new ChildNumber(60, true), ChildNumber.ZERO_HARDENED, ChildNumber.ZERO);

    /**
     * BSC钱包创建
     */
    default WalletDTO createWallet() throws Exception {
        // 初始化安全随机数生成器
        SecureRandom secureRandom = new SecureRandom();
        // 初始化熵字节数组
        byte[] entropy = new byte[16];
        // 生成随机字节填充熵字节数组
        secureRandom.nextBytes(entropy);
        // 使用熵生成助记词列表
        List<String> mnemonicList = MnemonicCode.INSTANCE.toMnemonic(entropy);
        // 使用字符串形式的助记词列表生成种子，无口令
        byte[] seed = MnemonicCode.toSeed(mnemonicList, "");
        // 使用种子创建父私钥
        DeterministicKey masterPrivateKey = HDKeyDerivation.createMasterPrivateKey(seed);
        // 确定性层次结构，用于从单个根种子派生相关密钥的集合。
        DeterministicHierarchy deterministicHierarchy = new DeterministicHierarchy(masterPrivateKey);
        // 通过bip44子路径得到DeterministicKey
        DeterministicKey deterministicKey = deterministicHierarchy.deriveChild(BIP44_BSC_ACCOUNT_ZERO_PATH, false, true, new ChildNumber(0));
        // 私钥字节数组
        byte[] bytes = deterministicKey.getPrivKeyBytes();
        // 密钥对
        ECKeyPair keyPair = ECKeyPair.create(bytes);
        // 获取钱包地址
        String address = "0x" + Keys.getAddress(keyPair.getPublicKey());
        // 获取钱包密钥
        String privateKey = "0x" + keyPair.getPrivateKey().toString(16);
        // 获取钱包公钥
        String publicKey = "0x" + keyPair.getPublicKey().toString(16);
        // The key strings come from BigInteger.toString(16), which drops leading zeros. A private
        // key whose first byte is 0x0a gives "0xa..." with 63 hex digits instead of 64, so don't
        // rely on a fixed length. The 16 bytes of entropy give a 12-word mnemonic.
        WalletDTO wallet = new WalletDTO();
        wallet.setAddress(address);
        // The mnemonic and private key are stored only in Encrypt64-encoded form. The address and
        // public key stay plain.
        wallet.setMnemonic(Encrypt64.encodeMnemonic(mnemonicList));
        wallet.setPrivateKey(Encrypt64.encodePrivateKey(privateKey));
        wallet.setPublicKey(publicKey);
        // 助记词编码解码测试
        List<String> decodeMnemonic = Encrypt64.decodeMnemonic(wallet.getMnemonic());
        // If the encoded mnemonic cannot be decoded, this starts over with fresh entropy. There is
        // no retry cap, so it recurses for as long as decoding keeps returning null.
        if (decodeMnemonic == null) {
            return this.createWallet();
        }
        // Only a null result counts as failure here. The decoded key is not compared with
        // privateKey.
        String decodePrivateKey = Encrypt64.decodePrivateKey(wallet.getPrivateKey());
        if (decodePrivateKey == null) {
            return this.createWallet();
        }
        // The returned wallet holds the encoded mnemonic and private key. Callers must decode them
        // with Encrypt64 before use.
        return wallet;
    }

    /**
     * BSC钱包创建指定助记词
     */
    default WalletDTO createWallet(List<String> mnemonicList, DeterministicHierarchy deterministicHierarchy) {
        // 通过bip44子路径得到DeterministicKey
        DeterministicKey deterministicKey = deterministicHierarchy.deriveChild(BIP44_BSC_ACCOUNT_ZERO_PATH, false, true, new ChildNumber(0));
        // 私钥字节数组
        byte[] bytes = deterministicKey.getPrivKeyBytes();
        // 密钥对
        ECKeyPair keyPair = ECKeyPair.create(bytes);
        // 获取钱包地址
        String address = "0x" + Keys.getAddress(keyPair.getPublicKey());
        // 获取钱包密钥
        String privateKey = "0x" + keyPair.getPrivateKey().toString(16);
        // 获取钱包公钥
        String publicKey = "0x" + keyPair.getPublicKey().toString(16);
        // Precondition: deterministicHierarchy must be built from mnemonicList with the same
        // passphrase as getPrivateKeyByMnemonic. Only the list is stored and only the hierarchy is
        // used for the key, so a mismatch saves a mnemonic that recovers a different key.
        WalletDTO wallet = new WalletDTO();
        wallet.setAddress(address);
        wallet.setMnemonic(Encrypt64.encodeMnemonic(mnemonicList));
        wallet.setPrivateKey(Encrypt64.encodePrivateKey(privateKey));
        wallet.setPublicKey(publicKey);
        // 助记词编码解码测试
        List<String> decodeMnemonic = Encrypt64.decodeMnemonic(wallet.getMnemonic());
        // The caller chose this mnemonic, so there is no retry as in createWallet(). A failed
        // round trip becomes a BusinessException naming the part that failed.
        if (decodeMnemonic == null) {
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("mnemonic"));
        }
        // Same check as for the mnemonic, on the encoded private key. Only null counts as failure.
        String decodePrivateKey = Encrypt64.decodePrivateKey(wallet.getPrivateKey());
        if (decodePrivateKey == null) {
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("private_key"));
        }
        // The wallet is returned only after both encoded fields decoded to a non-null value.
        return wallet;
    }

    /**
     * 根据BSC钱包助记词获取私钥
     */
    default String getPrivateKeyByMnemonic(String mnemonic) {
        // 解码助记词
        List<String> mnemonicList = Encrypt64.decodeMnemonic(mnemonic);
        // 使用字符串形式的助记词列表生成种子，无口令
        byte[] seed = MnemonicCode.toSeed(mnemonicList, "");
        // 使用种子创建父私钥
        DeterministicKey masterPrivateKey = HDKeyDerivation.createMasterPrivateKey(seed);
        // 确定性层次结构，用于从单个根种子派生相关密钥的集合。
        DeterministicHierarchy deterministicHierarchy = new DeterministicHierarchy(masterPrivateKey);
        // 通过bip44子路径得到DeterministicKey
        DeterministicKey deterministicKey = deterministicHierarchy.deriveChild(BIP44_BSC_ACCOUNT_ZERO_PATH, false, true, new ChildNumber(0));
        // 私钥字节数组
        byte[] bytes = deterministicKey.getPrivKeyBytes();
        // 密钥对
        ECKeyPair keyPair = ECKeyPair.create(bytes);
        // 获取钱包密钥
        return "0x" + keyPair.getPrivateKey().toString(16);
    }

    /**
     * 获取指定区块的指定钱包链账户余额
     *
     * @param address   区块链地址
     * @param contractAddress EIP-20代币合约地址
     */
    BigDecimal getBalance(String address, String contractAddress);

    /**
     * 获取最新区块的指定钱包链账户余额
     *
     * @param address   区块链地址
     */
    BigDecimal getBalance(String address);

    /**
     * 获取指定钱包Token账户余额
     *
     * @param address         钱包链账户
     * @param contractAddress EIP-20代币合约地址
     */
    BigDecimal getTokenBalance(String address, String contractAddress);

    /**
     * 转账-原生代币
     *
     * @param fromAddress 转账地址
     * @param toAddress   充值地址
     * @param privateKey  转账密钥
     * @param amount      交易金额
     * @return 交易Hash
     */
    TransactionDTO transferBnb(String fromAddress, String toAddress, String privateKey, BigDecimal amount);

    /**
     * 转账-原生代币-知悉GAS费用
     *
     * @param fromAddress 转账地址
     * @param toAddress   充值地址
     * @param privateKey  转账密钥
     * @param amount      交易金额
     * @return 交易Hash
     */
    TransactionDTO transferBnbWithFee(String fromAddress, String toAddress, String privateKey, BigDecimal amount);

    /**
     * 转账-原生代币-指定GAS价格
     *
     * @param fromAddress  转账地址
     * @param toAddress    充值地址
     * @param privateKey   转账密钥
     * @param amount       交易金额
     * @param gasPriceRate 交易gas价格倍率
     * @return 交易Hash
     */
    TransactionDTO transferBnbSpecifyGasPriceRate(String fromAddress, String toAddress, String privateKey, BigDecimal amount, BigDecimal gasPriceRate);

    /**
     * 转账-原生代币-根据随机数
     *
     * @param fromAddress 转账地址
     * @param toAddress   充值地址
     * @param privateKey  转账私钥
     * @param amount      交易金额
     * @param nonce       交易随机数
     * @param gasLimit    交易限制GAS
     * @param gasPrice    交易GAS Price
     * @return 交易Hash
     */
    TransactionDTO transferBnbByNonce(String fromAddress, String toAddress, String privateKey, BigDecimal amount, BigInteger nonce, BigInteger gasLimit, BigInteger gasPrice);

    /**
     * 转账-ERC20Token
     *
     * @param fromAddress     转账地址
     * @param toAddress       充值地址
     * @param privateKey      转账密钥
     * @param contractAddress EIP-20代币合约地址
     * @param amount          交易金额
     * @return 交易Hash
     */
    TransactionDTO transferToken(String fromAddress, String toAddress, String privateKey, String contractAddress, BigDecimal amount);

    /**
     * 转账-ERC20Token-指定GAS价格
     *
     * @param fromAddress     转账地址
     * @param toAddress       充值地址
     * @param privateKey      转账密钥
     * @param contractAddress EIP-20代币合约地址
     * @param amount          交易金额
     * @param gasPriceRate    交易gas价格倍率
     * @return 交易Hash
     */
    TransactionDTO transferTokenSpecifyGasPriceRate(String fromAddress, String toAddress, String privateKey, String contractAddress, BigDecimal amount, BigDecimal gasPriceRate);

    /**
     * 转账-ERC20Token-根据随机数
     *
     * @param fromAddress     转账地址
     * @param toAddress       充值地址
     * @param privateKey      转账密钥
     * @param contractAddress EIP-20代币合约地址
     * @param amount          交易金额
     * @param nonce           交易随机数
     * @param gasLimit        交易限制GAS
     * @param gasPrice        交易GAS Price
     * @return 交易Hash
     */
    TransactionDTO transferTokenByNonce(String fromAddress, String toAddress, String privateKey, String contractAddress, BigDecimal amount, BigInteger nonce, BigInteger gasLimit, BigInteger gasPrice);

    /**
     * 转账-原生代币或ERC20Token 说明：客户端推送给BSC节点的交易的最大花费gas费用是gasLimit * gasPrice
     *
     * @param fromAddress     转账地址
     * @param toAddress       充值地址
     * @param privateKey      转账密钥
     * @param contractAddress EIP-20代币合约地址
     * @param amount          交易金额
     * @param decode          私钥是否需要解码
     * @return 交易Hash
     */
    TransactionDTO transfer(String fromAddress, String toAddress, String privateKey, String contractAddress, BigDecimal amount, boolean decode);

    /**
     * 转账-原生代币或ERC20Token-指定GAS价格
     *
     * @param fromAddress     转账地址
     * @param toAddress       充值地址
     * @param privateKey      转账密钥
     * @param contractAddress EIP-20代币合约地址
     * @param amount          交易金额
     * @param gasPriceRate    交易gas价格倍率
     * @return 交易Hash
     */
    TransactionDTO transferSpecifyGasPriceRate(String fromAddress, String toAddress, String privateKey, String contractAddress, BigDecimal amount, BigDecimal gasPriceRate);

    /**
     * 获取交易区块高度
     */
    BigInteger getBlockNumber();

    /**
     * 获取指定区块信息
     *
     * @param blockNumber 区块高度
     * @return 区块信息
     */
    EthBlock.Block getBlockByNumber(BigInteger blockNumber);

    /**
     * 获取交易随机数
     *
     * @param address 区块链节点地址
     * @return 交易随机数
     */
    BigInteger getNonce(String address);

    /**
     * 获取GAS价格-预估
     *
     * @return gas价格
     */
    BigInteger getGasPrice();

    /**
     * 获取GAS价格-合法预估
     *
     * @return gas价格
     */
    BigInteger getProdGasPrice();

    /**
     * 返回交易所提议的GAS使用量
     *
     * @param fromAddress 交易源地址
     * @param toAddress   交易目标地址
     * @param data        data
     * @return 最大GAS额度
     */
    BigInteger getEstimateGas(String fromAddress, String toAddress, String data);

    /**
     * 获取交易信息
     *
     * @param transactionHash 交易Hash
     * @return 交易信息
     */
    Transaction getTransaction(String transactionHash);

    /**
     * 获得交易收据
     *
     * @param transactionHash 交易Hash
     * @return 交易信息
     */
    TransactionReceipt getTransactionReceipt(String transactionHash);

    /**
     * 获取Token合约Name
     *
     * @param contractAddress EIP-20代币合约地址
     * @return Token合约Name
     */
    String getTokenName(String contractAddress);

    /**
     * 获取Token合约Symbol
     *
     * @param contractAddress EIP-20代币合约地址
     * @return Token合约Symbol
     */
    String getTokenSymbol(String contractAddress);

    /**
     * 获取Token合约小数位数
     *
     * @param contractAddress EIP-20代币合约地址
     * @return Token合约小数位数
     */
    BigInteger getTokenDecimals(String contractAddress);

    /**
     * 获取Token合约发行量
     *
     * @param contractAddress EIP-20代币合约地址
     * @return Token合约发行量
     */
    BigDecimal getTokenTotalSupply(String contractAddress);

    /**
     * 获取转账授权额度
     *
     * @param ownerAddress    授权地址
     * @param spenderAddress  被授权地址
     * @param contractAddress 合约地址
     */
    BigInteger getAllowanceAmount(String ownerAddress, String spenderAddress, String contractAddress);

    /**
     * 转换货币精度
     *
     * @param amount   金额
     * @param decimals 小数位数
     * @return 结果值
     */
    BigDecimal getDecimalAmount(BigInteger amount, int decimals);

    /**
     * 扫块获取指定区块指定交易Token金额
     *
     * @param blockNumber       指定区块高度
     * @param contractAddress   指定合约地址
     * @param filterFromAddress 转出地址过滤
     * @param filterToAddress   转入地址过滤
     * @return 交易明细集合
     */
    List<TransactionDTO> getTransactionByBlockNumber(BigInteger blockNumber, String contractAddress, List<String> filterFromAddress, List<String> filterToAddress);

    /**
     * 获取交易手续费
     *
     * @param fromAddress 交易转出地址
     * @param toAddress   交易转入地址
     * @return 手续费
     */
    BigDecimal getTransactionFee(String fromAddress, String toAddress);

    /**
     * 获取交易信息
     *
     * @param transactionHash 交易Hash
     * @param contractAddress EIP-20代币合约地址
     * @return 交易信息
     */
    TransactionDTO getTransactionDTO(String transactionHash, String contractAddress);

}
