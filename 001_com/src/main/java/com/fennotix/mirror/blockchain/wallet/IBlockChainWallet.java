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
     * @param contractAddress 合约地址
     * @param private_key     私钥
     * @param amount          转帐金额
     */
    BigDecimal getTransactionFee(String from, String to, String contractAddress, String private_key, BigDecimal amount);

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
     * @param targetAddress 目标地址(接收交易方)
     */
    boolean withdraw(String targetAddress);

    /**
     * 充值
     *
     * @param transactionDTO 交易详情
     */
    boolean deposit(TransactionDTO transactionDTO);

    /**
     * 归集
     *
     * @param private_key    源私钥(发送交易方)
     * @param target_address 目标地址(接收交易方)
     * @param gather_rate    归集比例
     */
    TransactionDTO gatherByRate(String private_key, String target_address, BigDecimal gather_rate);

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
