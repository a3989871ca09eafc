/*
 * Declares a wallet contract for an EVM-style chain whose two default methods create a WalletDTO
 * from a BIP39 mnemonic, while implementations provide balances, transfers, gas, block,
 * transaction and token queries. Each default method derives the key at m/44'/60'/0'/0/0 and
 * builds a web3j key pair. It stores the address and public key as 0x hex and the mnemonic and
 * private key through Encrypt64. It then decodes both encoded fields; a null makes the random
 * version start over and the mnemonic version throw BusinessException.
 */
package com.fennotix.mirror.blockchain.okex;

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
 * The default methods use no instance state, so every implementation inherits identical wallet
 * creation.
 */
public interface IOkexWallet {

  /**
   * Hardened purpose 44, hardened coin type 60, hardened account 0 and unhardened chain 0; with
   * the child 0 appended by both createWallet methods, the key sits at m/44'/60'/0'/0/0.
   */
  ImmutableList<ChildNumber> BIP44_BSC_ACCOUNT_ZERO_PATH =
      ImmutableList.of(
          new ChildNumber(44, true),
          new ChildNumber(60, true),
          ChildNumber.ZERO_HARDENED,
          ChildNumber.ZERO);

  /**
   * 生成助记词
   */
  default WalletDTO createWallet() throws Exception {

    // 初始化随机种子
    SecureRandom secureRandom = new SecureRandom();
    // 生成初始熵
    byte[] entropy = new byte[16];
    // 16 bytes are 128 bits; with BIP39's 4 checksum bits that makes 132 bits, read as twelve
    // 11-bit word indexes, so the mnemonic has 12 words.
    secureRandom.nextBytes(entropy);
    // 获取助记词
    List<String> mnemonicList = MnemonicCode.INSTANCE.toMnemonic(entropy);
    // 生成种子
    byte[] seed = MnemonicCode.toSeed(mnemonicList, "");
    // 初始化主密钥
    DeterministicKey masterPrivateKey = HDKeyDerivation.createMasterPrivateKey(seed);
    // 初始化分层确定性密钥生成器
    DeterministicHierarchy deterministicHierarchy = new DeterministicHierarchy(masterPrivateKey);
    // 派生子私钥(BIP44标准)
    DeterministicKey deterministicKey = deterministicHierarchy
        .deriveChild(BIP44_BSC_ACCOUNT_ZERO_PATH, false, true, new ChildNumber(0));
    // 获取确定性密钥的字节数组
    byte[] bytes = deterministicKey.getPrivKeyBytes();
    // 生成公私钥对
    ECKeyPair keyPair = ECKeyPair.create(bytes);
    // 生成地址(0x)
    final String address = "0x" + Keys.getAddress(keyPair.getPublicKey());
    // 生成私钥(0x)
    final String privateKey = "0x" + keyPair.getPrivateKey().toString(16);
    // 生成公钥(0x)
    final String publicKey = "0x" + keyPair.getPublicKey().toString(16);

    // 封装返回内容
    WalletDTO wallet = new WalletDTO();
    // The web3j address has no 0x of its own, so one is prepended; this field and the public key
    // are kept unencoded.
    wallet.setAddress(address);
    // Only the Encrypt64 form of the mnemonic goes into the DTO, and the verification below
    // decodes exactly this stored value.
    wallet.setMnemonic(Encrypt64.encodeMnemonic(mnemonicList));
    // The private key hex enters the DTO only after Encrypt64 encoding.
    wallet.setPrivateKey(Encrypt64.encodePrivateKey(privateKey));
    wallet.setPublicKey(publicKey);

    // 数据解析检测
    List<String> decodeMnemonic = Encrypt64.decodeMnemonic(wallet.getMnemonic());
    // If the stored mnemonic decodes to null, the method calls itself and draws new entropy, so
    // the returned wallet is entirely different from the one built here.
    if (decodeMnemonic == null) {
      return createWallet();
    }
    // The private key is verified only after the mnemonic passed, and a null result likewise
    // restarts generation.
    String decodePrivateKey = Encrypt64.decodePrivateKey(wallet.getPrivateKey());
    if (decodePrivateKey == null) {
      return createWallet();
    }

    // Reached only when both encoded fields decoded to non-null values.
    return wallet;
  }

  /**
   * 通过助记词创建钱包
   */
  default WalletDTO createWallet(List<String> mnemonicList,
      DeterministicHierarchy deterministicHierarchy) {

    // 派生子私钥(BIP44标准)
    DeterministicKey deterministicKey = deterministicHierarchy
        .deriveChild(BIP44_BSC_ACCOUNT_ZERO_PATH, false, true, new ChildNumber(0));
    // 获取确定性密钥的字节数组
    byte[] bytes = deterministicKey.getPrivKeyBytes();
    // 生成公私钥对
    ECKeyPair keyPair = ECKeyPair.create(bytes);
    // 生成地址(0x)
    final String address = "0x" + Keys.getAddress(keyPair.getPublicKey());
    // 生成私钥(0x)
    final String privateKey = "0x" + keyPair.getPrivateKey().toString(16);
    // 生成公钥(0x)
    final String publicKey = "0x" + keyPair.getPublicKey().toString(16);

    // 封装返回内容
    WalletDTO wallet = new WalletDTO();
    // Derivation uses only the supplied hierarchy; mnemonicList is merely encoded, so the
    // hierarchy must come from that mnemonic for the stored mnemonic to reproduce these keys.
    wallet.setAddress(address);
    wallet.setMnemonic(Encrypt64.encodeMnemonic(mnemonicList));
    wallet.setPrivateKey(Encrypt64.encodePrivateKey(privateKey));
    wallet.setPublicKey(publicKey);

    // 数据解析检测
    List<String> decodeMnemonic = Encrypt64.decodeMnemonic(wallet.getMnemonic());
    // Because the input is given by the caller, a failed decode cannot be fixed by retrying, so it
    // throws BLOCKCHAIN_CALL_FAILED with the argument "mnemonic".
    if (decodeMnemonic == null) {
      throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("mnemonic"));
    }
    // The private key failure uses the argument "private_key", keeping it distinct from the
    // mnemonic failure.
    String decodePrivateKey = Encrypt64.decodePrivateKey(wallet.getPrivateKey());
    if (decodePrivateKey == null) {
      throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("private_key"));
    }
    return wallet;
  }

  /**
   * 获取代币余额
   */
  BigDecimal getBalance(String walletAddress, String contractAddress);

  /**
   * 获取BNB余额
   */
  BigDecimal getBalance(String walletAddress);

  /**
   * 获取代币精度下人类可读余额
   */
  BigDecimal getTokenBalance(String walletAddress, String contractAddress);

  /**
   * 转账BNB
   */
  TransactionDTO transferBnb(String fromAddress, String toAddress, String privateKey,
      BigDecimal transferAmount);

  /**
   * 指定手续费的 BNB 转账
   */
  TransactionDTO transferBnbWithFee(String fromAddress, String toAddress, String privateKey,
      BigDecimal transferAmount);

  /**
   * 用指定手续费倍率的方式转账BNB
   */
  TransactionDTO transferBnbSpecifyGasPriceRate(String fromAddress, String toAddress,
      String privateKey, BigDecimal transferAmount, BigDecimal gasPriceRate);

  /**
   * 指定Nonce和GasPrice的BNB转账
   */
  TransactionDTO transferBnbByNonce(String fromAddress, String toAddress, String privateKey,
      BigDecimal transferAmount, BigInteger nonce, BigInteger gasLimit, BigInteger gasPrice);

  /**
   * 转账代币
   */
  TransactionDTO transferToken(String fromAddress, String toAddress, String privateKey,
      String contractAddress, BigDecimal transferAmount);

  /**
   * 用指定手续费倍率的方式转账代币
   */
  TransactionDTO transferTokenSpecifyGasPriceRate(String fromAddress, String toAddress,
      String privateKey, String contractAddress, BigDecimal transferAmount, BigDecimal gasPriceRate);

  /**
   * 指定Nonce和GasPrice的代币转账
   */
  TransactionDTO transferTokenByNonce(String fromAddress, String toAddress, String privateKey,
      String contractAddress, BigDecimal transferAmount, BigInteger nonce, BigInteger gasLimit, BigInteger gasPrice);

  /**
   * 转账代币或BNB
   */
  TransactionDTO transfer(String fromAddress, String toAddress, String privateKey,
      String contractAddress, BigDecimal transferAmount);

  /**
   * 用指定手续费倍率的方式转账代币或BNB
   */
  TransactionDTO transferSpecifyGasPriceRate(String fromAddress, String toAddress, String privateKey,
      String contractAddress, BigDecimal transferAmount, BigDecimal gasPriceRate);

  /**
   * 获取最新区块高度
   */
  BigInteger getBlockNumber();

  /**
   * 通过区块高度查询区块数据
   */
  EthBlock.Block getBlockByNumber(BigInteger blockHeight);

  /**
   * 获取钱包下一个nonce
   */
  BigInteger getNonce(String walletAddress);

  /**
   * 获取建议手续费
   */
  BigInteger getGasPrice();

  /**
   * 获取生产环境转账建议手续费
   */
  BigInteger getProdGasPrice();

  /**
   * 估算转账手续费
   */
  BigInteger getEstimateGas(String fromAddress, String toAddress, String data);

  /**
   * 通过交易hash查询交易详情
   */
  Transaction getTransaction(String txHash);

  /**
   * 通过交易hash查询交易结果
   */
  TransactionReceipt getTransactionReceipt(String txHash);

  /**
   * 查询代币名称
   */
  String getTokenName(String contractAddress);

  /**
   * 查询代币符号
   */
  String getTokenSymbol(String contractAddress);

  /**
   * 查询代币精度
   */
  BigInteger getTokenDecimals(String contractAddress);

  /**
   * 查询代币发行总量
   */
  BigDecimal getTokenTotalSupply(String contractAddress);

  /**
   * 查看合约授权额度
   */
  BigInteger getAllowanceAmount(String ownerAddress, String spenderAddress, String contractAddress);

  /**
   * 通过代币精度获取人类可读金额
   */
  BigDecimal getDecimalAmount(BigInteger amount, int decimals);

  /**
   * 查询区块交易（代币和BNB）
   */
  List<TransactionDTO> getTransactionByBlockNumber(BigInteger blockNumber, String contractAddress,
      List<String> fromAddressList, List<String> toAddressList);

  /**
   * 查询交易手续费
   */
  BigDecimal getTransactionFee(String fromAddress, String toAddress);

}
