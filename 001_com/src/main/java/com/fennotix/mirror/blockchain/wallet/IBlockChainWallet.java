package com.fennotix.mirror.blockchain.wallet;

import com.fennotix.mirror.blockchain.dto.TransactionDTO;
import com.fennotix.mirror.blockchain.dto.WalletDTO;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;

/**
 * 钱包接口
 */
public interface IBlockChainWallet {

    /**
     * 获助记词
     */
    String getMnemonic() throws Exception;

    /**
     * 通过助记词获取钱包
     *
     * @param mnemonic 助记词
     * @return WalletDTO
     */
    WalletDTO createWallet(String mnemonic);

    /**
     * 获取交易费
     *
     * @param from            源地址
     * @param to              目标地址
     * @param private_key     私钥
     * @param contractAddress 合约地址
     * @param amount          转帐金额
     */
    BigDecimal getTransactionFee(String from, String to, String private_key, String contractAddress, BigDecimal amount);

    /**
     * 余额查询
     *
     * @param address 钱包地址
     */
    BigDecimal getBalance(String address);

    /**
     * 获取确认数
     *
     * @param hash 交易hash
     */
    BigInteger getConfirmationByHash(String hash);

    /**
     * 通过交易hash获取区块编号
     *
     * @param txId 交易hash
     */
    BigInteger getBlockNumberByHash(String txId);

    /**
     * 单笔交易
     *
     * @param to     目标地址
     * @param amount 转帐金额
     * @return 交易详情
     */
    TransactionDTO feeSend(String to, BigDecimal amount);

    /**
     * 单笔交易
     *
     * @param target_address 目标地址(接收交易方)
     * @param amount         转帐金额
     * @return 交易详情
     */
    TransactionDTO withdraw(String target_address, BigDecimal amount);

    /**
     * 提现
     *
     * @param txHash 交易hash
     */
    boolean withdraw(String txHash);

    /**
     * 充值
     *
     * @param transactionDTO 交易详情
     */
    boolean deposit(TransactionDTO transactionDTO);

    /**
     * 归集
     *
     * @param fromAddress    源地址(发送交易方)
     * @param fromPrivateKey 源私钥(发送交易方)
     * @param amount         归集金额
     */
    TransactionDTO gatherByRate(String fromAddress, String fromPrivateKey, BigDecimal amount);

    /**
     * 查询最新区块编号
     */
    BigInteger getBlockNumber();

    /**
     * 获取指定区块下的交易
     *
     * @param block_number 区块链编号
     * @return 交易列表
     */
    List<TransactionDTO> getTransactionDTO(BigInteger block_number);

    /**
     * 通过交易hash获取交易详情
     *
     * @param txId 交易hash
     */
    TransactionDTO getTransactionDTO(String txId);

    /**
     * 监听指定区块，获取感兴趣的交易
     *
     * @param block_number 区块编号
     * @return 订单
     */
    List<TransactionDTO> listener(BigInteger block_number);

    /**
     * 查询剩余能量
     *
     * @param address 钱包地址
     */
    long getRemainEnergy(String address);

}
