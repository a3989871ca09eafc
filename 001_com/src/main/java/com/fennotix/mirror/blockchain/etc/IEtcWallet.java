package com.fennotix.mirror.blockchain.etc;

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
 * ETC Wallet Interface (使用web3j库)
 *
 */
public interface IEtcWallet {

  /** BIP44 Etc ACCOUNT_ZERO路径 */
  ImmutableList<ChildNumber> BIP44_ETC_ACCOUNT_ZERO_PATH =
      ImmutableList.of(
          new ChildNumber(44, true),
          new ChildNumber(60, true),
          ChildNumber.ZERO_HARDENED,
          ChildNumber.ZERO);

  /**
   * 创建ETC钱包
   *
   * @return WalletDTO
   */
  default WalletDTO createWallet() throws Exception {
    // 生成助记词
    SecureRandom secureRandom = new SecureRandom();
    // Sixteen bytes is 128 bits of entropy, which BIP39 turns into a 12-word mnemonic.
    byte[] entropy = new byte[16];
    secureRandom.nextBytes(entropy);
    // The seed is derived with an empty passphrase, so these words alone rebuild the same key and
    // address.
    List<String> mnemonicList = MnemonicCode.INSTANCE.toMnemonic(entropy);
    // 生成种子
    byte[] seed = MnemonicCode.toSeed(mnemonicList, "");
    // 构建主私钥
    DeterministicKey masterPrivateKey = HDKeyDerivation.createMasterPrivateKey(seed);
    // 创建密钥
    DeterministicHierarchy deterministicHierarchy = new DeterministicHierarchy(masterPrivateKey);
    // 构建密钥
    DeterministicKey deterministicKey =
        deterministicHierarchy.deriveChild(BIP44_ETC_ACCOUNT_ZERO_PATH, false, true, new ChildNumber(0));
    // 获取密钥
    byte[] bytes = deterministicKey.getPrivKeyBytes();
    // The key is at m/44'/60'/0'/0/0: the constant path plus non-hardened child 0, with missing
    // parents created on the way.
    ECKeyPair keyPair = ECKeyPair.create(bytes);
    // Keys.getAddress returns lowercase hex without a prefix, so "0x" is added here and the
    // address carries no checksum casing.
    String address = "0x" + Keys.getAddress(keyPair.getPublicKey());
    // BigInteger.toString(16) drops leading zeros, so the key can be shorter than 64 hex digits.
    String privateKey = "0x" + keyPair.getPrivateKey().toString(16);
    // The web3j public key is the 64-byte x‖y point with no 04 prefix, printed the same way
    // without leading zeros.
    String publicKey = "0x" + keyPair.getPublicKey().toString(16);
    // 加密助记词和私钥
    WalletDTO wallet = new WalletDTO();
    wallet.setAddress(address);
    // Only the mnemonic and private key are stored encoded; the address and public key stay plain.
    wallet.setMnemonic(Encrypt64.encodeMnemonic(mnemonicList));
    wallet.setPrivateKey(Encrypt64.encodePrivateKey(privateKey));
    wallet.setPublicKey(publicKey);
    // 解析助记词
    List<String> decodeMnemonic = Encrypt64.decodeMnemonic(wallet.getMnemonic());
    // A null decode throws this wallet away and calls this method again, so the retry uses fresh
    // entropy and a different mnemonic and address. Each retry adds one level of recursion.
    if (decodeMnemonic == null) {
      return createWallet();
    }
    // 解析私钥
    String decodePrivateKey = Encrypt64.decodePrivateKey(wallet.getPrivateKey());
    if (decodePrivateKey == null) {
      return createWallet();
    }
    // Reached only when both encoded fields decode back to non-null values.
    return wallet;
  }

  /**
   * 创建ETC钱包
   *
   * @param mnemonicList 助记词
   * @param deterministicHierarchy 密钥
   * @return WalletDTO
   */
  default WalletDTO createWallet(
      List<String> mnemonicList, DeterministicHierarchy deterministicHierarchy) {
    // 构建密钥
    DeterministicKey deterministicKey =
        deterministicHierarchy.deriveChild(BIP44_ETC_ACCOUNT_ZERO_PATH, false, true, new ChildNumber(0));
    // 获取密钥
    byte[] bytes = deterministicKey.getPrivKeyBytes();
    // The hierarchy is used as given. Nothing here checks that it was built from mnemonicList, so
    // a mismatched pair stores words that do not restore this key.
    ECKeyPair keyPair = ECKeyPair.create(bytes);
    String address = "0x" + Keys.getAddress(keyPair.getPublicKey());
    String privateKey = "0x" + keyPair.getPrivateKey().toString(16);
    String publicKey = "0x" + keyPair.getPublicKey().toString(16);
    // 加密助记词和私钥
    WalletDTO wallet = new WalletDTO();
    wallet.setAddress(address);
    wallet.setMnemonic(Encrypt64.encodeMnemonic(mnemonicList));
    wallet.setPrivateKey(Encrypt64.encodePrivateKey(privateKey));
    wallet.setPublicKey(publicKey);
    // 解析助记词
    List<String> decodeMnemonic = Encrypt64.decodeMnemonic(wallet.getMnemonic());
    // The caller's mnemonic cannot be swapped for a new one, so a failed round trip throws instead
    // of retrying. The argument names the field that failed.
    if (decodeMnemonic == null) {
      throw new BusinessException(
          CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("mnemonic"));
    }
    // 解析私钥
    String decodePrivateKey = Encrypt64.decodePrivateKey(wallet.getPrivateKey());
    // This check runs only after the mnemonic decoded, so "private_key" is reported only when the
    // mnemonic round trip succeeded.
    if (decodePrivateKey == null) {
      throw new BusinessException(
          CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("private_key"));
    }
    return wallet;
  }

  /**
   * ETC余额查询
   *
   * @param fromAddress 查询的钱包地址
   * @param contractAddress 合约地址
   * @return BigDecimal
   */
  BigDecimal getBalance(String fromAddress, String contractAddress);

  /**
   * ETC最新余额查询
   *
   * @param fromAddress 查询的钱包地址
   * @return BigDecimal
   */
  BigDecimal getBalance(String fromAddress);

  /**
   * Token余额查询
   *
   * @param fromAddress 查询的钱包地址
   * @param tokenAddress Token合约地址
   * @return BigDecimal
   */
  BigDecimal getTokenBalance(String fromAddress, String tokenAddress);

  /**
   * ETC转账
   *
   * @param fromAddress 转账地址
   * @param toAddress 到账地址
   * @param fromPrivateKey 私钥
   * @param value 金额
   * @return 交易hash
   */
  TransactionDTO transferEtc(
      String fromAddress, String toAddress, String fromPrivateKey, BigDecimal value);

  /**
   * ETC转账带手续费
   *
   * @param fromAddress 转账地址
   * @param toAddress 到账地址
   * @param fromPrivateKey 私钥
   * @param value 金额
   * @return 交易hash
   */
  TransactionDTO transferEtcWithFee(
      String fromAddress, String toAddress, String fromPrivateKey, BigDecimal value);

  /**
   * ETC转账指定矿工费率
   *
   * @param fromAddress 转账地址
   * @param toAddress 到账地址
   * @param fromPrivateKey 私钥
   * @param value 金额
   * @param gasPriceRate 矿工费率
   * @return 交易hash
   */
  TransactionDTO transferEtcSpecifyGasPriceRate(
      String fromAddress,
      String toAddress,
      String fromPrivateKey,
      BigDecimal value,
      BigDecimal gasPriceRate);

  /**
   * ETC转账通过手动nonce
   *
   * @param fromAddress 转账地址
   * @param toAddress 到账地址
   * @param fromPrivateKey 私钥
   * @param value 金额
   * @param nonce nonce
   * @param gasLimit 矿工费限制
   * @param gasPrice 矿工费率
   * @return 交易hash
   */
  TransactionDTO transferEtcByNonce(
      String fromAddress,
      String toAddress,
      String fromPrivateKey,
      BigDecimal value,
      BigInteger nonce,
      BigInteger gasLimit,
      BigInteger gasPrice);

  /**
   * ERC20转账
   *
   * @param fromAddress 转账地址
   * @param toAddress 到账地址
   * @param fromPrivateKey 私钥
   * @param tokenAddress token合约地址
   * @param value 金额
   * @return 交易hash
   */
  TransactionDTO transferToken(
      String fromAddress,
      String toAddress,
      String fromPrivateKey,
      String tokenAddress,
      BigDecimal value);

  /**
   * ERC20转账指定矿工费率
   *
   * @param fromAddress 转账地址
   * @param toAddress 到账地址
   * @param fromPrivateKey 私钥
   * @param tokenAddress token合约地址
   * @param value 金额
   * @param gasPriceRate 矿工费率
   * @return 交易hash
   */
  TransactionDTO transferTokenSpecifyGasPriceRate(
      String fromAddress,
      String toAddress,
      String fromPrivateKey,
      String tokenAddress,
      BigDecimal value,
      BigDecimal gasPriceRate);

  /**
   * Token转账通过手动nonce
   *
   * @param fromAddress 转账地址
   * @param toAddress 到账地址
   * @param fromPrivateKey 私钥
   * @param tokenAddress token合约地址
   * @param value 金额
   * @param nonce nonce
   * @param gasLimit 矿工费限制
   * @param gasPrice 矿工费率
   * @return 交易hash
   */
  TransactionDTO transferTokenByNonce(
      String fromAddress,
      String toAddress,
      String fromPrivateKey,
      String tokenAddress,
      BigDecimal value,
      BigInteger nonce,
      BigInteger gasLimit,
      BigInteger gasPrice);

  /**
   * Etc/Token转账
   *
   * @param fromAddress 转账地址
   * @param toAddress 到账地址
   * @param fromPrivateKey 私钥
   * @param tokenAddress token合约地址
   * @param value 金额
   * @return 交易hash
   */
  TransactionDTO transfer(
      String fromAddress,
      String toAddress,
      String fromPrivateKey,
      String tokenAddress,
      BigDecimal value);

  /**
   * 获取最新区块号
   *
   * @return BigInteger
   */
  BigInteger getBlockNumber();

  /**
   * 获取指定区块信息
   *
   * @param blockNumber 区块编号
   * @return EthBlock.Block
   */
  EthBlock.Block getBlockByNumber(BigInteger blockNumber);

  /**
   * 获取nonce
   *
   * @param address 用户地址
   * @return BigInteger
   */
  BigInteger getNonce(String address);

  /**
   * 获取测试gas价格
   *
   * @return BigInteger
   */
  BigInteger getGasPrice();

  /**
   * 获取线上gas价格
   *
   * @return BigInteger
   */
  BigInteger getProdGasPrice();

  /**
   * 获取预估gas用量
   *
   * @param fromAddress 交易发起者地址
   * @param toAddress 交易事件（合约）地址
   * @param data 交易关联数据
   * @return BigInteger
   */
  BigInteger getEstimateGas(String fromAddress, String toAddress, String data);

  /**
   * 查询by交易hash
   *
   * @param transactionHash 交易hash
   * @return Transaction
   */
  Transaction getTransaction(String transactionHash);

  /**
   * 查询交易收据
   *
   * @param transactionHash 交易hash
   * @return TransactionReceipt
   */
  TransactionReceipt getTransactionReceipt(String transactionHash);

  /**
   * 查询token名称
   *
   * @param tokenAddress token合约地址
   * @return String
   */
  String getTokenName(String tokenAddress);

  /**
   * 查询token代码
   *
   * @param tokenAddress token合约地址
   * @return String
   */
  String getTokenSymbol(String tokenAddress);

  /**
   * 查询token精度
   *
   * @param tokenAddress token合约地址
   * @return BigInteger
   */
  BigInteger getTokenDecimals(String tokenAddress);

  /**
   * 查询token总供应量
   *
   * @param tokenAddress token合约地址
   * @return BigDecimal
   */
  BigDecimal getTokenTotalSupply(String tokenAddress);

  /**
   * 查询合约授权量
   *
   * @param owner 转账地址
   * @param spender 到账地址
   * @param tokenAddress token合约地址
   * @return Object
   */
  Object getAllowanceAmount(String owner, String spender, String tokenAddress);

  /**
   * 查询小数数量
   *
   * @param amount 数量
   * @param decimals 精度
   * @return BigDecimal
   */
  BigDecimal getDecimalAmount(BigInteger amount, int decimals);

  /**
   * 查询by区块号
   *
   * @param number 区块号
   * @return List<TransactionDTO>
   */
  List<TransactionDTO> getTransactionByBlockNumber(
      BigInteger number,
      String tokenAddress,
      List<String> listenerFromAddress,
      List<String> listenerToAddress);

  /**
   * 查询交易手续费
   *
   * @param fromAddress 转账地址
   * @param toAddress 收账地址
   * @return BigDecimal
   */
  BigDecimal getTransactionFee(String fromAddress, String toAddress);
}
