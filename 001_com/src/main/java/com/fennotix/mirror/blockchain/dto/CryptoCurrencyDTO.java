/*
 * Holds one coin's configuration on one chain together with its wallet name. That covers
 * withdrawal, deposit and gather limits and flags, the gather address and rate, a user address
 * with its private key, and from and to address lists for deposit listening. The three is* fields
 * take the "0"/"1" strings from BlockChainConstants, where "0" means yes. Amounts are BigDecimal
 * so coin quantities stay exact, and confirmation counts are boxed Integers that stay null until
 * set. The two listener lists start empty rather than null, but their setters accept any list.
 */
package com.fennotix.mirror.blockchain.dto;

import com.google.common.collect.Lists;
import com.fennotix.mirror.blockchain.enums.BlockChainEnum;

import java.math.BigDecimal;
import java.util.List;

/**
 * 项目加密货币资产DTO
 *
 **/
public class CryptoCurrencyDTO {

    /**
     * 对应钱包名称
     */
    private String walletName;

    /**
     * 币种所在的链网
     */
    private BlockChainEnum blockChain;

    /**
     * 币种名字
     */
    private String name;

    /**
     * 币种标识/合约
     */
    private String contract;

    /**
     * 提现最低确认数
     */
    private Integer withdrawConfirmation;

    /**
     * 是否允许提现 0 是 1 否
     */
    private String isWithdraw;

    /**
     * 提现手续费
     */
    private BigDecimal withdrawFee;

    /**
     * 最小提现额度
     */
    private BigDecimal minWithdrawAmount;

    /**
     * 最大提现额度
     */
    private BigDecimal maxWithdrawAmount;

    /**
     * 充值确认数
     */
    private Integer depositConfirmation;

    /**
     * 是否需要监听充值 0 是 1 否
     */
    private String isDeposit;

    /**
     * 最小充值额度
     */
    private BigDecimal minDepositAmount;

    /**
     * 是否归集 0 是 1 否
     */
    private String isGather;

    /**
     * 最小归集额度
     */
    private BigDecimal minGatherAmount;

    /**
     * 归集地址
     */
    private String gatherAddress;

    /**
     * 归集手续费比例
     */
    private BigDecimal gatherRate;

    /**
     * 用户地址
     */
    private String address;

    /**
     * 私钥
     */
    private String privateKey;

    /**
     * 监听充值from地址
     */
    private List<String> listenerFromAddress = Lists.newArrayList();

    /**
     * 监听充值to地址
     */
    private List<String> listenerToAddress = Lists.newArrayList();

    public String getWalletName() {
        return walletName;
    }

    public BlockChainEnum getBlockChain() {
        return blockChain;
    }

    public String getName() {
        return name;
    }

    public String getContract() {
        return contract;
    }

    /**
     * Boxed Integer: null until set, and unboxing a null into an int throws NullPointerException.
     */
    public Integer getWithdrawConfirmation() {
        return withdrawConfirmation;
    }

    /**
     * Compare this with BlockChainConstants.Withdraw_YES using equals, since the value is a String
     * code, not a boolean.
     */
    public String getIsWithdraw() {
        return isWithdraw;
    }

    /**
     * Compare BigDecimal amounts with compareTo, since equals also compares scale; 1.0 and 1.00
     * are equal by compareTo but not by equals.
     */
    public BigDecimal getWithdrawFee() {
        return withdrawFee;
    }

    public BigDecimal getMinWithdrawAmount() {
        return minWithdrawAmount;
    }

    public BigDecimal getMaxWithdrawAmount() {
        return maxWithdrawAmount;
    }

    public Integer getDepositConfirmation() {
        return depositConfirmation;
    }

    /**
     * Either "0" (DEPOSIT_YES) or "1" (DEPOSIT_NO) when set from those constants, and null if
     * never set.
     */
    public String getIsDeposit() {
        return isDeposit;
    }

    public BigDecimal getMinDepositAmount() {
        return minDepositAmount;
    }

    /**
     * Either "0" (GATHER_YES) or "1" (GATHER_NO) when set from those constants, and null if never
     * set.
     */
    public String getIsGather() {
        return isGather;
    }

    public BigDecimal getMinGatherAmount() {
        return minGatherAmount;
    }

    public String getGatherAddress() {
        return gatherAddress;
    }

    public BigDecimal getGatherRate() {
        return gatherRate;
    }

    public String getAddress() {
        return address;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    /**
     * Returns the held list itself, not a copy, so adding to it changes this DTO.
     */
    public List<String> getListenerFromAddress() {
        return listenerFromAddress;
    }

    public List<String> getListenerToAddress() {
        return listenerToAddress;
    }

    public void setWalletName(final String walletName) {
        this.walletName = walletName;
    }

    public void setBlockChain(final BlockChainEnum blockChain) {
        this.blockChain = blockChain;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setContract(final String contract) {
        this.contract = contract;
    }

    public void setWithdrawConfirmation(final Integer withdrawConfirmation) {
        this.withdrawConfirmation = withdrawConfirmation;
    }

    /**
     * Any String is accepted. Only "0" and "1" match the BlockChainConstants codes.
     */
    public void setIsWithdraw(final String isWithdraw) {
        this.isWithdraw = isWithdraw;
    }

    public void setWithdrawFee(final BigDecimal withdrawFee) {
        this.withdrawFee = withdrawFee;
    }

    public void setMinWithdrawAmount(final BigDecimal minWithdrawAmount) {
        this.minWithdrawAmount = minWithdrawAmount;
    }

    public void setMaxWithdrawAmount(final BigDecimal maxWithdrawAmount) {
        this.maxWithdrawAmount = maxWithdrawAmount;
    }

    public void setDepositConfirmation(final Integer depositConfirmation) {
        this.depositConfirmation = depositConfirmation;
    }

    public void setIsDeposit(final String isDeposit) {
        this.isDeposit = isDeposit;
    }

    public void setMinDepositAmount(final BigDecimal minDepositAmount) {
        this.minDepositAmount = minDepositAmount;
    }

    public void setIsGather(final String isGather) {
        this.isGather = isGather;
    }

    public void setMinGatherAmount(final BigDecimal minGatherAmount) {
        this.minGatherAmount = minGatherAmount;
    }

    public void setGatherAddress(final String gatherAddress) {
        this.gatherAddress = gatherAddress;
    }

    public void setGatherRate(final BigDecimal gatherRate) {
        this.gatherRate = gatherRate;
    }

    public void setAddress(final String address) {
        this.address = address;
    }

    public void setPrivateKey(final String privateKey) {
        this.privateKey = privateKey;
    }

    /**
     * Replaces the initial empty list. Passing null makes the getter return null afterwards.
     */
    public void setListenerFromAddress(final List<String> listenerFromAddress) {
        this.listenerFromAddress = listenerFromAddress;
    }

    /**
     * Stores the given list itself, so later changes made through the caller's reference show here
     * too.
     */
    public void setListenerToAddress(final List<String> listenerToAddress) {
        this.listenerToAddress = listenerToAddress;
    }
}
