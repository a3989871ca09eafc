/*
 * Carries one on-chain transfer in a shared shape: sender and receiver, block number, contract
 * address, hash, time, fee and amount. It also holds a nonce and gas figures, a map of delegate
 * transaction hashes to amounts, and bandwidth and energy resource counts. Whole-number quantities
 * use BigInteger and amounts BigDecimal, so none overflow or round. Every field starts null until
 * set. transactionTimestamp is read and written by Jackson as yyyy-MM-dd HH:mm:ss text through the
 * JSR-310 LocalDateTime serializer and deserializer.
 */
package com.fennotix.mirror.blockchain.dto;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateTimeDeserializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateTimeSerializer;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.LocalDateTime;
import java.util.Map;

/**
 * 区块链交易
 *
 **/
public class TransactionDTO {

    /**
     * from
     */
    private String fromAddress;

    /**
     * to
     */
    private String toAddress;

    /**
     * 区块#
     */
    private BigInteger blockNumber;

    /**
     * 合约地址
     */
    private String contractAddress;

    /**
     * 交易时间
     */
    @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime transactionTimestamp;

    /**
     * 交易哈希
     */
    private String transactionHash;

    /**
     * 发送账户nonce
     */
    private BigInteger nonce;

    /**
     * gas限制
     */
    private BigInteger gasLimit;

    /**
     * gasPrice
     */
    private BigInteger gasPrice;

    /**
     * 交易手续费
     */
    private BigDecimal transactionFee;

    /**
     * 转账数量
     */
    private BigDecimal transferAmount;

    /**
     * 委托哈希 金额
     */
    private Map<String, BigDecimal> delegateTxHashAmount;

    /**
     * 当前主账号数据-带宽资源
     */
    private Long remainNet;

    /**
     * 当前交易需要消耗的-带宽资源
     */
    private Long netNeeded;

    /**
     * 当前主账号数据-能量资源
     */
    private Long remainEnergy;

    /**
     * 当前交易需要消耗的-能量资源
     */
    private Long energyNeeded;

    public String getFromAddress() {
        return fromAddress;
    }

    public String getToAddress() {
        return toAddress;
    }

    /**
     * BigInteger, so block heights beyond the long range still fit. This is null until set.
     */
    public BigInteger getBlockNumber() {
        return blockNumber;
    }

    public String getContractAddress() {
        return contractAddress;
    }

    /**
     * A LocalDateTime carries no zone or offset, so the zone it stands for is whatever the code
     * that set it used.
     */
    public LocalDateTime getTransactionTimestamp() {
        return transactionTimestamp;
    }

    public String getTransactionHash() {
        return transactionHash;
    }

    /**
     * The sending account's nonce, kept as BigInteger like the gas figures.
     */
    public BigInteger getNonce() {
        return nonce;
    }

    public BigInteger getGasLimit() {
        return gasLimit;
    }

    public BigInteger getGasPrice() {
        return gasPrice;
    }

    public BigDecimal getTransactionFee() {
        return transactionFee;
    }

    public BigDecimal getTransferAmount() {
        return transferAmount;
    }

    /**
     * Maps a transaction hash to an amount. It is null unless set, since the field has no initial
     * value.
     */
    public Map<String, BigDecimal> getDelegateTxHashAmount() {
        return delegateTxHashAmount;
    }

    /**
     * Boxed Long, null when unset. Unboxing a null into a long throws NullPointerException, as it
     * does for the other three resource counts.
     */
    public Long getRemainNet() {
        return remainNet;
    }

    public Long getNetNeeded() {
        return netNeeded;
    }

    public Long getRemainEnergy() {
        return remainEnergy;
    }

    public Long getEnergyNeeded() {
        return energyNeeded;
    }

    public void setFromAddress(final String fromAddress) {
        this.fromAddress = fromAddress;
    }

    public void setToAddress(final String toAddress) {
        this.toAddress = toAddress;
    }

    public void setBlockNumber(final BigInteger blockNumber) {
        this.blockNumber = blockNumber;
    }

    public void setContractAddress(final String contractAddress) {
        this.contractAddress = contractAddress;
    }

    /**
     * The input must match yyyy-MM-dd HH:mm:ss exactly, with a space rather than the ISO T
     * separator, or Jackson fails to parse it.
     */
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    public void setTransactionTimestamp(final LocalDateTime transactionTimestamp) {
        this.transactionTimestamp = transactionTimestamp;
    }

    public void setTransactionHash(final String transactionHash) {
        this.transactionHash = transactionHash;
    }

    public void setNonce(final BigInteger nonce) {
        this.nonce = nonce;
    }

    public void setGasLimit(final BigInteger gasLimit) {
        this.gasLimit = gasLimit;
    }

    public void setGasPrice(final BigInteger gasPrice) {
        this.gasPrice = gasPrice;
    }

    public void setTransactionFee(final BigDecimal transactionFee) {
        this.transactionFee = transactionFee;
    }

    public void setTransferAmount(final BigDecimal transferAmount) {
        this.transferAmount = transferAmount;
    }

    /**
     * Stores the given map itself, so later changes to that map show through this DTO.
     */
    public void setDelegateTxHashAmount(final Map<String, BigDecimal> delegateTxHashAmount) {
        this.delegateTxHashAmount = delegateTxHashAmount;
    }

    public void setRemainNet(final Long remainNet) {
        this.remainNet = remainNet;
    }

    public void setNetNeeded(final Long netNeeded) {
        this.netNeeded = netNeeded;
    }

    public void setRemainEnergy(final Long remainEnergy) {
        this.remainEnergy = remainEnergy;
    }

    public void setEnergyNeeded(final Long energyNeeded) {
        this.energyNeeded = energyNeeded;
    }
}
