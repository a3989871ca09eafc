/*
 * Wraps one configured chain and token behind a single wallet interface. Every operation switches
 * on blockChain and forwards to the matching chain client (ethWallet, bscWallet, tronWallet, and
 * so on), passing along the contract, addresses and keys held in this object's fields. Instances
 * are assembled once through the nested builder, and no method reassigns a field afterwards.
 * Withdraw, deposit and gather first check an enable flag and amount limits read from the fields,
 * then delegate; the two confirmation checks reuse getConfirmationByHash. Each chain supports a
 * different subset of operations, and a chain missing from a method's switch ends in a
 * BusinessException.
 */
package com.fennotix.mirror.blockchain.wallet;

import com.fennotix.mirror.basic.common.code.CommonStatusCode;
import com.fennotix.mirror.basic.web.exception.BusinessException;
import com.fennotix.mirror.blockchain.bsc.BscWallet;
import com.fennotix.mirror.blockchain.btc.BtcWallet;
import com.fennotix.mirror.blockchain.btc.dto.BtcGetTransactionRespDTO;
import com.fennotix.mirror.blockchain.btc.dto.BtcListAddressGroupingsRespDTO;
import com.fennotix.mirror.blockchain.constant.BlockChainConstants;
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
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.bitcoinj.crypto.DeterministicHierarchy;
import org.bitcoinj.crypto.DeterministicKey;
import org.bitcoinj.crypto.HDKeyDerivation;
import org.bitcoinj.crypto.MnemonicCode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tron.trident.proto.Response;
import org.web3j.protocol.core.methods.response.Transaction;
import org.web3j.protocol.core.methods.response.TransactionReceipt;

/**
 * Code outside this package can create instances only through builder(), because the constructor
 * is package-private. blockChain must be non-null: switching on a null enum throws
 * NullPointerException before any case runs.
 */
public class BlockChainWallet implements IBlockChainWallet {
    private static final Logger log = LoggerFactory.getLogger(BlockChainWallet.class);
    /**
     * Read only on the BTC paths, as the node-side wallet name for listAddressGroupings,
     * getTransaction, transferBtc and getTransactionByBlockNumber.
     */
    private String walletName;
    /**
     * Selects the branch in every switch below, so it decides which of the chain clients is ever
     * called.
     */
    private BlockChainEnum blockChain;
    private String name;
    /**
     * Token contract handed to the account-based chain clients for balances, transfers,
     * transaction lookups and block scans; no BTC call receives it.
     */
    private String contract;
    /**
     * Threshold for withdraw(txHash): a hash counts as final once its confirmation count is
     * greater than or equal to this value.
     */
    private BigInteger withdrawConfirmation;
    /**
     * withdraw(toAddress, amount) rejects the request when this is blank or equals
     * BlockChainConstants.Withdraw_NO; any other value allows it.
     */
    private String isWithdraw;
    private BigDecimal withdrawFee;
    /**
     * Both limits are inclusive: with min 10 and max 1000, amounts of 10 and 1000 pass, while 9.99
     * and 1000.01 are rejected. Both must be set before withdraw is called, since compareTo with a
     * null argument throws.
     */
    private BigDecimal minWithdrawAmount;
    private BigDecimal maxWithdrawAmount;
    /**
     * Threshold used by deposit, compared with >= in the same way as withdrawConfirmation.
     */
    private BigInteger depositConfirmation;
    private String isDeposit;
    private BigDecimal minDepositAmount;
    private String isGather;
    /**
     * gatherByRate rejects any amount strictly below this value.
     */
    private BigDecimal minGatherAmount;
    private String gatherAddress;
    /**
     * Passed only to bscWallet.transferSpecifyGasPriceRate during a BSC gather; the TRON gather
     * paths do not use it.
     */
    private BigDecimal gatherRate;
    /**
     * On TRON, the delegate transfer is used only when both this address and delegatePrivateKey
     * are non-blank; otherwise a plain TRC20 transfer is made.
     */
    private String delegateAddress;
    private String delegatePrivateKey;
    /**
     * Source address for withdrawals; withdrawPrivateKey is either decoded, replaced by a
     * mnemonic-derived key, or passed through unchanged, depending on withdrawMnemonic.
     */
    private String withdrawAddress;
    private String withdrawPrivateKey;
    /**
     * When non-blank, this switches the ETH, BSC and TRON withdraw paths into the decode-or-derive
     * key logic; when blank, those paths pass withdrawPrivateKey as is.
     */
    private String withdrawMnemonic;
    /**
     * Sender for feeSend, signed with feePrivateKey.
     */
    private String feeAddress;
    private String feePrivateKey;
    private String helpActiveAddress;
    private String helpActivePrivateKey;
    private String activeAddress;
    /**
     * Address filters handed unchanged to each chain's block scanner in listener.
     */
    private List<String> listenerFromAddress;
    private List<String> listenerToAddress;

    /**
     * A method dereferences only the client for the configured chain, so clients for other chains
     * can be left unset (null) in the builder.
     */
    private EthWallet ethWallet;
    private EtcWallet etcWallet;
    private BscWallet bscWallet;
    private HecoWallet hecoWallet;
    private OkexWallet okexWallet;
    private BtcWallet btcWallet;
    private TronWallet tronWallet;

    @Override
    public String getMnemonic() throws Exception {
        SecureRandom secureRandom = new SecureRandom();
        // 16 字节熵对应 12 个助记词
        byte[] entropy = new byte[16];
        secureRandom.nextBytes(entropy);
        // Under BIP-39, 128 entropy bits plus a 4-bit checksum give 132 bits, which split into
        // 11-bit word indexes yields 12 words.
        List<String> mnemonicList = MnemonicCode.INSTANCE.toMnemonic(entropy);
        // The returned string is Encrypt64's encoding of the word list, not the space-joined
        // words; keep callers pairing it with decodeMnemonic.
        return Encrypt64.encodeMnemonic(mnemonicList);
    }

    @Override
    public WalletDTO createWallet(final String mnemonic) {
        List<String> mnemonicList = Encrypt64.decodeMnemonic(mnemonic);
        // The empty passphrase means the seed depends only on the words, so the same mnemonic
        // yields the same master key and addresses on every call.
        byte[] seed = MnemonicCode.toSeed(mnemonicList, "");
        DeterministicKey masterPrivateKey = HDKeyDerivation.createMasterPrivateKey(seed);
        // The hierarchy caches derived keys from this master key; a new one is built per call, so
        // no derivation state is shared between wallets.
        DeterministicHierarchy deterministicHierarchy = new DeterministicHierarchy(masterPrivateKey);
        // Five chains can create wallets here; any other configured chain falls through to the
        // chain-not-found error.
        switch (blockChain) {
            case ETHEREUM:
                return ethWallet.createWallet(mnemonicList, deterministicHierarchy);
            case ETHEREUM_CLASSIC:
                return etcWallet.createWallet(mnemonicList, deterministicHierarchy);
            case BNB_SMART_CHAIN:
                return bscWallet.createWallet(mnemonicList, deterministicHierarchy);
            case BTC_SEGWIT:
                return btcWallet.createWallet(mnemonicList, deterministicHierarchy);
            case TRON:
                return tronWallet.createWallet(mnemonicList, deterministicHierarchy);
            default:
                throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("找不到区块链"));
        }
    }

    @Override
    public BigDecimal getTransactionFee(String fromAddress, String toAddress, String fromPrivateKey, String contractAddress, BigDecimal transactionAmount) {
        switch (blockChain) {
            case BNB_SMART_CHAIN:
                return bscWallet.getTransactionFee(fromAddress, toAddress);
            case TRON:
                return tronWallet.getTransactionFee(fromAddress, toAddress, fromPrivateKey, contractAddress, transactionAmount);
            default:
                throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("找不到区块链"));
        }
    }

    @Override
    public BigDecimal getBalance(final String address) {
        switch (blockChain) {
            case ETHEREUM:
                return ethWallet.getBalance(address, contract);
            case ETHEREUM_CLASSIC:
                return etcWallet.getBalance(address, contract);
            case BNB_SMART_CHAIN:
                return bscWallet.getBalance(address, contract);
            case BTC_SEGWIT:
                // The whole grouping list for walletName is fetched and searched in memory, so the
                // cost grows with the number of addresses in that node wallet.
                List<BtcListAddressGroupingsRespDTO> list = btcWallet.listAddressGroupings(walletName);
                Optional<BtcListAddressGroupingsRespDTO> optional = list.stream()
                        .filter(l -> address.equals(l.getAddress())).findFirst();
                // An address unknown to the node wallet is an error rather than a zero balance, so
                // gatherByRate also fails for it on BTC.
                if (!optional.isPresent()) {
                    throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("找不到地址余额"));
                }
                return optional.get().getAmount();
            case TRON:
                return tronWallet.getBalance(address, contract);
            default:
                throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("找不到区块链"));
        }
    }

    @Override
    public BigInteger getConfirmationByHash(final String txHash) {
        // 交易所在的区块高度
        BigInteger blockNumber = BigInteger.ZERO;
        // 当前区块最新高度 - 交易区块高度 + 1 = 交易区块确认数
        BigInteger currentBlockNumber = null;
        switch (blockChain) {
            case ETHEREUM:
                // ETH looks up the transaction itself and uses its block number.
                Transaction transaction = ethWallet.getTransaction(txHash);
                if (transaction == null) {
                    return BigInteger.ZERO;
                }
                blockNumber = transaction.getBlockNumber();
                // The latest height is fetched after the transaction lookup, so a block produced
                // between the two calls only raises the count.
                currentBlockNumber = ethWallet.getBlockNumber();
                return currentBlockNumber.subtract(blockNumber).add(BigInteger.ONE);
            case BNB_SMART_CHAIN:
                // BSC uses the receipt, which exists only once the transaction is mined, so a
                // pending transaction also yields zero here.
                TransactionReceipt transactionReceipt = bscWallet.getTransactionReceipt(txHash);
                if (transactionReceipt == null) {
                    // blockNumber still holds its initial ZERO at this point, so this returns the
                    // same value as the other not-found branches.
                    return blockNumber;
                }
                blockNumber = transactionReceipt.getBlockNumber();
                currentBlockNumber = bscWallet.getBlockNumber();
                return currentBlockNumber.subtract(blockNumber).add(BigInteger.ONE);
            case BTC_SEGWIT:
                BtcGetTransactionRespDTO btcGetTransactionRespDTO = btcWallet.getTransaction(walletName, txHash);
                // The BTC node reports confirmations directly, so no height arithmetic is needed;
                // a missing response or an empty result both count as zero.
                if (btcGetTransactionRespDTO == null || btcGetTransactionRespDTO.getResult() == null) {
                    return BigInteger.ZERO;
                }
                BtcGetTransactionRespDTO.BtcGetTransactionDTO btcGetTransactionDTO = btcGetTransactionRespDTO.getResult();
                return btcGetTransactionDTO.getConfirmations();
            case TRON:
                // TRON reads the block number from the transaction info and widens the primitive
                // long to BigInteger before subtracting.
                Response.TransactionInfo transactionInfo = tronWallet.getTransactionInfoById(txHash);
                if (transactionInfo == null) {
                    return BigInteger.ZERO;
                }
                blockNumber = BigInteger.valueOf(transactionInfo.getBlockNumber());
                currentBlockNumber = tronWallet.getBlockNumber();
                return currentBlockNumber.subtract(blockNumber).add(BigInteger.ONE);
            default:
                throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("找不到区块链"));
        }
    }

    @Override
    public BigInteger getBlockNumberByHash(String txHash) {
        switch (blockChain) {
            case TRON:
                Response.TransactionInfo transactionInfo = tronWallet.getTransactionInfoById(txHash);
                if (transactionInfo == null) {
                    return BigInteger.ZERO;
                }
                return BigInteger.valueOf(transactionInfo.getBlockNumber());
            default:
                throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("找不到区块链"));
        }
    }

    @Override
    public TransactionDTO feeSend(final String toAddress, final BigDecimal feeAmount) {
        switch (blockChain) {
            case BNB_SMART_CHAIN:
                return bscWallet.transferBnbWithFee(feeAddress, toAddress, feePrivateKey, feeAmount);
            case TRON:
                return tronWallet.transferTrxWithFee(feeAddress, toAddress, feePrivateKey, feeAmount);
            default:
                throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("找不到区块链"));
        }
    }

    @Override
    public TransactionDTO withdraw(final String toAddress, final BigDecimal amount) {
        // A blank flag is treated the same as an explicit Withdraw_NO.
        if (StringUtils.isBlank(isWithdraw) || BlockChainConstants.Withdraw_NO.equals(isWithdraw)) {
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("该币种无法提现"));
        }
        // 提现最小
        if (amount.compareTo(minWithdrawAmount) < 0) {
            // Reached only when the amount is strictly below the minimum, so an amount exactly
            // equal to minWithdrawAmount continues.
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("提现金额小于" + minWithdrawAmount));
        }
        // 提现最大
        if (amount.compareTo(maxWithdrawAmount) > 0) {
            // Reached only when the amount is strictly above the maximum.
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("提现金额大于" + maxWithdrawAmount));
        }
        switch (blockChain) {
            case ETHEREUM:
                // With a mnemonic configured, the stored key is first run through
                // Encrypt64.decodePrivateKey. If that yields null, a key is derived from the
                // mnemonic by the chain client. If both fail, control falls to the plain call
                // below. The last transfer argument is false when this method hands over a key it
                // has already decoded or derived, and true when it passes withdrawPrivateKey
                // unchanged.
                if (StringUtils.isNotBlank(withdrawMnemonic)) {
                    String privateKey = Encrypt64.decodePrivateKey(withdrawPrivateKey);
                    if (privateKey != null) {
                        return ethWallet.transfer(withdrawAddress, toAddress, privateKey, contract, amount, false);
                    } else {
                        privateKey = ethWallet.getPrivateKeyByMnemonic(withdrawMnemonic);
                        if (StringUtils.isNotBlank(privateKey)) {
                            return ethWallet.transfer(withdrawAddress, toAddress, privateKey, contract, amount, false);
                        }
                    }
                }
                // Reached when no mnemonic is configured, or when neither decoding nor derivation
                // produced a key.
                return ethWallet.transfer(withdrawAddress, toAddress, withdrawPrivateKey, contract, amount, true);
            case ETHEREUM_CLASSIC:
                // ETC has no mnemonic path and always passes the stored key as is, using a
                // transfer overload without the boolean.
                return etcWallet.transfer(withdrawAddress, toAddress, withdrawPrivateKey, contract, amount);
            case BNB_SMART_CHAIN:
                // Same key-selection sequence as ETH, applied to the BSC client.
                if (StringUtils.isNotBlank(withdrawMnemonic)) {
                    String privateKey = Encrypt64.decodePrivateKey(withdrawPrivateKey);
                    if (privateKey != null) {
                        return bscWallet.transfer(withdrawAddress, toAddress, privateKey, contract, amount, false);
                    } else {
                        privateKey = bscWallet.getPrivateKeyByMnemonic(withdrawMnemonic);
                        if (StringUtils.isNotBlank(privateKey)) {
                            return bscWallet.transfer(withdrawAddress, toAddress, privateKey, contract, amount, false);
                        }
                    }
                }
                return bscWallet.transfer(withdrawAddress, toAddress, withdrawPrivateKey, contract, amount, true);
            case BTC_SEGWIT:
                // BTC sends through the node wallet named walletName; the final argument is fixed
                // at zero here.
                return btcWallet.transferBtc(walletName, withdrawAddress, toAddress, withdrawPrivateKey, amount, BigDecimal.ZERO);
            case TRON:
                // Same key-selection sequence as ETH, applied to the TRON client.
                if (StringUtils.isNotBlank(withdrawMnemonic)) {
                    String privateKey = Encrypt64.decodePrivateKey(withdrawPrivateKey);
                    if (privateKey != null) {
                        return tronWallet.transfer(withdrawAddress, toAddress, privateKey, contract, amount, false);
                    } else {
                        privateKey = tronWallet.getPrivateKeyByMnemonic(withdrawMnemonic);
                        if (StringUtils.isNotBlank(privateKey)) {
                            return tronWallet.transfer(withdrawAddress, toAddress, privateKey, contract, amount, false);
                        }
                    }
                }
                return tronWallet.transfer(withdrawAddress, toAddress, withdrawPrivateKey, contract, amount, true);
            default:
                throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("找不到区块链"));
        }
    }

    @Override
    public boolean withdraw(final String txHash) {
        BigInteger confirmation;
        switch (blockChain) {
            case BNB_SMART_CHAIN:
            case TRON:
                confirmation = getConfirmationByHash(txHash);
                // Because not-found hashes report zero confirmations, an unknown hash returns
                // false here rather than throwing, as long as the threshold is positive.
                if (confirmation.compareTo(withdrawConfirmation) >= 0) {
                    return true;
                } else {
                    return false;
                }
            default:
                break;
        }
        throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("找不到区块链"));
    }

    @Override
    public boolean deposit(final TransactionDTO transactionDTO) {
        // A blank flag is treated the same as an explicit DEPOSIT_NO.
        if (StringUtils.isBlank(isDeposit) || BlockChainConstants.DEPOSIT_NO.equals(isDeposit)) {
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("该币种无法充值"));
        }
        // 充值最小
        BigDecimal transferAmount = transactionDTO.getTransferAmount();
        // Inclusive minimum: with minDepositAmount 5, a transfer of exactly 5 passes and 4.99
        // throws. The transfer amount comes from the DTO and must be non-null.
        if (transferAmount.compareTo(minDepositAmount) < 0) {
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("充值金额小于" + minDepositAmount));
        }

        BigInteger confirmation;
        // Only the hash is used for the confirmation check; the DTO's addresses are not compared
        // against anything here.
        String txHash = transactionDTO.getTransactionHash();
        switch (blockChain) {
            case BNB_SMART_CHAIN:
            case TRON:
                // Only BSC and TRON can confirm deposits; other chains fall through to the throw
                // after the switch.
                confirmation = getConfirmationByHash(txHash);
                if (confirmation.compareTo(depositConfirmation) >= 0) {
                    return true;
                } else {
                    return false;
                }
            default:
                break;
        }
        throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("找不到区块链"));
    }

    @Override
    public TransactionDTO gatherByRate(final String fromAddress, final String fromPrivateKey, final BigDecimal amount) {
        // A blank flag is treated the same as an explicit GATHER_NO.
        if (StringUtils.isBlank(isGather) || BlockChainConstants.GATHER_NO.equals(isGather)) {
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("该币种无法归集"));
        }

        // 低于最小归集金额则拒绝归集
        if (amount.compareTo(minGatherAmount) < 0) {
            // Thrown only for amounts strictly below minGatherAmount; an amount equal to the
            // minimum proceeds.
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("归集金额小于" + minGatherAmount));
        }
        // 地址余额不足归集金额则拒绝归集
        BigDecimal balance = getBalance(fromAddress);
        // The balance is that of the contract token when a contract is set, so the native coin
        // needed for fees is not covered by this check; feeSend is the separate way to supply it.
        if (balance.compareTo(amount) < 0) {
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("归集金额小于" + amount));
        }

        switch (blockChain) {
            case BNB_SMART_CHAIN:
                // On BSC the gas price is scaled by gatherRate inside the client, letting gathers
                // be priced differently from ordinary transfers.
                return bscWallet.transferSpecifyGasPriceRate(fromAddress, gatherAddress, fromPrivateKey, contract, amount, gatherRate);
            case TRON:
                // TRON prefers the delegate transfer when both delegate values are present,
                // passing the delegate's address and key alongside the sender's.
                if (!StringUtils.isBlank(delegateAddress) && !StringUtils.isBlank(delegatePrivateKey)) {
                    return tronWallet.transferTrc20WithDelegate(fromAddress, gatherAddress, fromPrivateKey, amount, contract, delegateAddress, delegatePrivateKey);
                }
                // Without a complete delegate pair, the sender's own account pays for the TRC20
                // transfer.
                return tronWallet.transferTrc20(fromAddress, gatherAddress, fromPrivateKey, amount, contract);
            default:
                throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("找不到区块链"));
        }
    }

    @Override
    public BigInteger getBlockNumber() {
        switch (blockChain) {
            case TRON:
                return tronWallet.getBlockNumber();
            default:
                throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("找不到区块链"));
        }
    }

    @Override
    public List<TransactionDTO> getTransactionDTO(BigInteger blockNumber) {
        switch (blockChain) {
            case TRON:
                return tronWallet.getTransactionDTO(blockNumber, contract);
            default:
                throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("找不到区块链"));
        }
    }

    @Override
    public TransactionDTO getTransactionDTO(String txId) {
        switch (blockChain) {
            case ETHEREUM:
                return ethWallet.getTransactionDTO(txId, contract);
            case BNB_SMART_CHAIN:
                return bscWallet.getTransactionDTO(txId, contract);
            case TRON:
                return tronWallet.getTransactionDTO(txId, contract);
            default:
                throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("找不到区块链"));
        }
    }

    @Override
    public List<TransactionDTO> listener(final BigInteger blockNumber) {
        switch (blockChain) {
            case BNB_SMART_CHAIN:
                return bscWallet.getTransactionByBlockNumber(blockNumber, contract, listenerFromAddress, listenerToAddress);
            case BTC_SEGWIT:
                return btcWallet.getTransactionByBlockNumber(walletName, blockNumber, listenerFromAddress, listenerToAddress);
            case TRON:
                return tronWallet.getTransactionByBlockNumber(blockNumber, contract, listenerFromAddress, listenerToAddress);
            default:
                throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("找不到区块链"));
        }
    }

    @Override
    public long getRemainEnergy(String address) {
        switch (blockChain) {
            case TRON:
                Response.AccountResourceMessage addressResource = tronWallet.getAddressResource(address);
                // Computed in long arithmetic: a limit of 100000 with 35000 used gives 65000; an
                // account with no staked energy reports 0 - 0 = 0.
                return addressResource.getEnergyLimit() - addressResource.getEnergyUsed();
            default:
                throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("找不到区块链"));
        }
    }

    /**
     * Stores every argument by reference with no validation or copying, so any field may be null
     * unless the builder was given a value; the list arguments stay shared with the caller.
     */
    BlockChainWallet(final String walletName, final BlockChainEnum blockChain, final String name, final String contract, final BigInteger withdrawConfirmation, final String isWithdraw, final BigDecimal withdrawFee, final BigDecimal minWithdrawAmount, final BigDecimal maxWithdrawAmount, final BigInteger depositConfirmation, final String isDeposit, final BigDecimal minDepositAmount, final String isGather, final BigDecimal minGatherAmount, final String gatherAddress, final BigDecimal gatherRate, final String delegateAddress, final String delegatePrivateKey, final String withdrawAddress, final String withdrawPrivateKey, final String withdrawMnemonic, final String feeAddress, final String feePrivateKey, final String helpActiveAddress, final String helpActivePrivateKey, final String activeAddress, final List<String> listenerFromAddress, final List<String> listenerToAddress, final EthWallet ethWallet, final EtcWallet etcWallet, final BscWallet bscWallet, final HecoWallet hecoWallet, final OkexWallet okexWallet, final BtcWallet btcWallet, final TronWallet tronWallet) {
        this.walletName = walletName;
        this.blockChain = blockChain;
        this.name = name;
        this.contract = contract;
        this.withdrawConfirmation = withdrawConfirmation;
        this.isWithdraw = isWithdraw;
        this.withdrawFee = withdrawFee;
        this.minWithdrawAmount = minWithdrawAmount;
        this.maxWithdrawAmount = maxWithdrawAmount;
        this.depositConfirmation = depositConfirmation;
        this.isDeposit = isDeposit;
        this.minDepositAmount = minDepositAmount;
        this.isGather = isGather;
        this.minGatherAmount = minGatherAmount;
        this.gatherAddress = gatherAddress;
        this.gatherRate = gatherRate;
        this.delegateAddress = delegateAddress;
        this.delegatePrivateKey = delegatePrivateKey;
        this.withdrawAddress = withdrawAddress;
        this.withdrawPrivateKey = withdrawPrivateKey;
        this.withdrawMnemonic = withdrawMnemonic;
        this.feeAddress = feeAddress;
        this.feePrivateKey = feePrivateKey;
        this.helpActiveAddress = helpActiveAddress;
        this.helpActivePrivateKey = helpActivePrivateKey;
        this.activeAddress = activeAddress;
        this.listenerFromAddress = listenerFromAddress;
        this.listenerToAddress = listenerToAddress;
        this.ethWallet = ethWallet;
        this.etcWallet = etcWallet;
        this.bscWallet = bscWallet;
        this.hecoWallet = hecoWallet;
        this.okexWallet = okexWallet;
        this.btcWallet = btcWallet;
        this.tronWallet = tronWallet;
    }

    /**
     * Each call returns a new, empty builder; builders are not shared between instances.
     */
    public static BlockChainWalletBuilder builder() {
        return new BlockChainWalletBuilder();
    }

    /**
     * The getters return the stored references directly, with no copying or masking, including the
     * key and mnemonic fields.
     */
    public String getWalletName() {
        return this.walletName;
    }

    public BlockChainEnum getBlockChain() {
        return this.blockChain;
    }

    public String getName() {
        return this.name;
    }

    public String getContract() {
        return this.contract;
    }

    public BigInteger getWithdrawConfirmation() {
        return this.withdrawConfirmation;
    }

    public String getIsWithdraw() {
        return this.isWithdraw;
    }

    public BigDecimal getWithdrawFee() {
        return this.withdrawFee;
    }

    public BigDecimal getMinWithdrawAmount() {
        return this.minWithdrawAmount;
    }

    public BigDecimal getMaxWithdrawAmount() {
        return this.maxWithdrawAmount;
    }

    public BigInteger getDepositConfirmation() {
        return this.depositConfirmation;
    }

    public String getIsDeposit() {
        return this.isDeposit;
    }

    public BigDecimal getMinDepositAmount() {
        return this.minDepositAmount;
    }

    public String getIsGather() {
        return this.isGather;
    }

    public BigDecimal getMinGatherAmount() {
        return this.minGatherAmount;
    }

    public String getGatherAddress() {
        return this.gatherAddress;
    }

    public BigDecimal getGatherRate() {
        return this.gatherRate;
    }

    public String getDelegateAddress() {
        return this.delegateAddress;
    }

    public String getDelegatePrivateKey() {
        return this.delegatePrivateKey;
    }

    public String getWithdrawAddress() {
        return this.withdrawAddress;
    }

    public String getWithdrawPrivateKey() {
        return this.withdrawPrivateKey;
    }

    public String getWithdrawMnemonic() {
        return this.withdrawMnemonic;
    }

    public String getFeeAddress() {
        return this.feeAddress;
    }

    public String getFeePrivateKey() {
        return this.feePrivateKey;
    }

    public String getHelpActiveAddress() {
        return this.helpActiveAddress;
    }

    public String getHelpActivePrivateKey() {
        return this.helpActivePrivateKey;
    }

    public String getActiveAddress() {
        return this.activeAddress;
    }

    /**
     * Returns the same list object the builder received, so changes made through it also affect
     * what listener passes to the chain clients.
     */
    public List<String> getListenerFromAddress() {
        return this.listenerFromAddress;
    }

    public List<String> getListenerToAddress() {
        return this.listenerToAddress;
    }

    public EthWallet getEthWallet() {
        return this.ethWallet;
    }

    public EtcWallet getEtcWallet() {
        return this.etcWallet;
    }

    public BscWallet getBscWallet() {
        return this.bscWallet;
    }

    public HecoWallet getHecoWallet() {
        return this.hecoWallet;
    }

    public OkexWallet getOkexWallet() {
        return this.okexWallet;
    }

    public BtcWallet getBtcWallet() {
        return this.btcWallet;
    }

    public TronWallet getTronWallet() {
        return this.tronWallet;
    }

    /**
     * Mutable staging area for every BlockChainWallet field; each setter overwrites the previous
     * value, and build snapshots the current values into a new instance.
     */
    public static class BlockChainWalletBuilder {
        private String walletName;
        private BlockChainEnum blockChain;
        private String name;
        private String contract;
        private BigInteger withdrawConfirmation;
        private String isWithdraw;
        private BigDecimal withdrawFee;
        private BigDecimal minWithdrawAmount;
        private BigDecimal maxWithdrawAmount;
        private BigInteger depositConfirmation;
        private String isDeposit;
        private BigDecimal minDepositAmount;
        private String isGather;
        private BigDecimal minGatherAmount;
        private String gatherAddress;
        private BigDecimal gatherRate;
        private String delegateAddress;
        private String delegatePrivateKey;
        private String withdrawAddress;
        private String withdrawPrivateKey;
        private String withdrawMnemonic;
        private String feeAddress;
        private String feePrivateKey;
        private String helpActiveAddress;
        private String helpActivePrivateKey;
        private String activeAddress;
        private List<String> listenerFromAddress;
        private List<String> listenerToAddress;
        private EthWallet ethWallet;
        private EtcWallet etcWallet;
        private BscWallet bscWallet;
        private HecoWallet hecoWallet;
        private OkexWallet okexWallet;
        private BtcWallet btcWallet;
        private TronWallet tronWallet;

        /**
         * Package-private; outside code obtains a builder through BlockChainWallet.builder().
         */
        BlockChainWalletBuilder() {
        }

        /**
         * Each setter returns this so calls can be chained; setting the same property twice keeps
         * the last value.
         */
        public BlockChainWalletBuilder walletName(final String walletName) {
            this.walletName = walletName;
            return this;
        }

        public BlockChainWalletBuilder blockChain(final BlockChainEnum blockChain) {
            this.blockChain = blockChain;
            return this;
        }

        public BlockChainWalletBuilder name(final String name) {
            this.name = name;
            return this;
        }

        public BlockChainWalletBuilder contract(final String contract) {
            this.contract = contract;
            return this;
        }

        public BlockChainWalletBuilder withdrawConfirmation(final BigInteger withdrawConfirmation) {
            this.withdrawConfirmation = withdrawConfirmation;
            return this;
        }

        public BlockChainWalletBuilder isWithdraw(final String isWithdraw) {
            this.isWithdraw = isWithdraw;
            return this;
        }

        public BlockChainWalletBuilder withdrawFee(final BigDecimal withdrawFee) {
            this.withdrawFee = withdrawFee;
            return this;
        }

        public BlockChainWalletBuilder minWithdrawAmount(final BigDecimal minWithdrawAmount) {
            this.minWithdrawAmount = minWithdrawAmount;
            return this;
        }

        public BlockChainWalletBuilder maxWithdrawAmount(final BigDecimal maxWithdrawAmount) {
            this.maxWithdrawAmount = maxWithdrawAmount;
            return this;
        }

        public BlockChainWalletBuilder depositConfirmation(final BigInteger depositConfirmation) {
            this.depositConfirmation = depositConfirmation;
            return this;
        }

        public BlockChainWalletBuilder isDeposit(final String isDeposit) {
            this.isDeposit = isDeposit;
            return this;
        }

        public BlockChainWalletBuilder minDepositAmount(final BigDecimal minDepositAmount) {
            this.minDepositAmount = minDepositAmount;
            return this;
        }

        public BlockChainWalletBuilder isGather(final String isGather) {
            this.isGather = isGather;
            return this;
        }

        public BlockChainWalletBuilder minGatherAmount(final BigDecimal minGatherAmount) {
            this.minGatherAmount = minGatherAmount;
            return this;
        }

        public BlockChainWalletBuilder gatherAddress(final String gatherAddress) {
            this.gatherAddress = gatherAddress;
            return this;
        }

        public BlockChainWalletBuilder gatherRate(final BigDecimal gatherRate) {
            this.gatherRate = gatherRate;
            return this;
        }

        public BlockChainWalletBuilder delegateAddress(final String delegateAddress) {
            this.delegateAddress = delegateAddress;
            return this;
        }

        public BlockChainWalletBuilder delegatePrivateKey(final String delegatePrivateKey) {
            this.delegatePrivateKey = delegatePrivateKey;
            return this;
        }

        public BlockChainWalletBuilder withdrawAddress(final String withdrawAddress) {
            this.withdrawAddress = withdrawAddress;
            return this;
        }

        public BlockChainWalletBuilder withdrawPrivateKey(final String withdrawPrivateKey) {
            this.withdrawPrivateKey = withdrawPrivateKey;
            return this;
        }

        public BlockChainWalletBuilder withdrawMnemonic(final String withdrawMnemonic) {
            this.withdrawMnemonic = withdrawMnemonic;
            return this;
        }

        public BlockChainWalletBuilder feeAddress(final String feeAddress) {
            this.feeAddress = feeAddress;
            return this;
        }

        public BlockChainWalletBuilder feePrivateKey(final String feePrivateKey) {
            this.feePrivateKey = feePrivateKey;
            return this;
        }

        public BlockChainWalletBuilder helpActiveAddress(final String helpActiveAddress) {
            this.helpActiveAddress = helpActiveAddress;
            return this;
        }

        public BlockChainWalletBuilder helpActivePrivateKey(final String helpActivePrivateKey) {
            this.helpActivePrivateKey = helpActivePrivateKey;
            return this;
        }

        public BlockChainWalletBuilder activeAddress(final String activeAddress) {
            this.activeAddress = activeAddress;
            return this;
        }

        public BlockChainWalletBuilder listenerFromAddress(final List<String> listenerFromAddress) {
            this.listenerFromAddress = listenerFromAddress;
            return this;
        }

        public BlockChainWalletBuilder listenerToAddress(final List<String> listenerToAddress) {
            this.listenerToAddress = listenerToAddress;
            return this;
        }

        public BlockChainWalletBuilder ethWallet(final EthWallet ethWallet) {
            this.ethWallet = ethWallet;
            return this;
        }

        public BlockChainWalletBuilder etcWallet(final EtcWallet etcWallet) {
            this.etcWallet = etcWallet;
            return this;
        }

        public BlockChainWalletBuilder bscWallet(final BscWallet bscWallet) {
            this.bscWallet = bscWallet;
            return this;
        }

        public BlockChainWalletBuilder hecoWallet(final HecoWallet hecoWallet) {
            this.hecoWallet = hecoWallet;
            return this;
        }

        public BlockChainWalletBuilder okexWallet(final OkexWallet okexWallet) {
            this.okexWallet = okexWallet;
            return this;
        }

        public BlockChainWalletBuilder btcWallet(final BtcWallet btcWallet) {
            this.btcWallet = btcWallet;
            return this;
        }

        public BlockChainWalletBuilder tronWallet(final TronWallet tronWallet) {
            this.tronWallet = tronWallet;
            return this;
        }

        /**
         * Passes every field positionally in declaration order, so the argument order here must
         * match the constructor's parameter order exactly; two swapped parameters of the same type
         * would compile and silently exchange values. The builder stays usable afterwards, and
         * later builds reuse its values.
         */
        public BlockChainWallet build() {
            return new BlockChainWallet(walletName, blockChain, name, contract, withdrawConfirmation, isWithdraw, withdrawFee, minWithdrawAmount, maxWithdrawAmount, depositConfirmation, isDeposit, minDepositAmount, isGather, minGatherAmount, gatherAddress, gatherRate, delegateAddress, delegatePrivateKey, withdrawAddress, withdrawPrivateKey, withdrawMnemonic, feeAddress, feePrivateKey, helpActiveAddress, helpActivePrivateKey, activeAddress, listenerFromAddress, listenerToAddress, ethWallet, etcWallet, bscWallet, hecoWallet, okexWallet, btcWallet, tronWallet);
        }

        @Override
        public String toString() {
            // Concatenates every builder field in declaration order, printing unset ones as null
            // and the chain clients through their own toString.
            return "BlockChainWallet.BlockChainWalletBuilder(walletName=" + this.walletName + ", blockChain=" + this.blockChain + ", name=" + this.name + ", contract=" + this.contract + ", withdrawConfirmation=" + this.withdrawConfirmation + ", isWithdraw=" + this.isWithdraw + ", withdrawFee=" + this.withdrawFee + ", minWithdrawAmount=" + this.minWithdrawAmount + ", maxWithdrawAmount=" + this.maxWithdrawAmount + ", depositConfirmation=" + this.depositConfirmation + ", isDeposit=" + this.isDeposit + ", minDepositAmount=" + this.minDepositAmount + ", isGather=" + this.isGather + ", minGatherAmount=" + this.minGatherAmount + ", gatherAddress=" + this.gatherAddress + ", gatherRate=" + this.gatherRate + ", delegateAddress=" + this.delegateAddress + ", delegatePrivateKey=" + this.delegatePrivateKey + ", withdrawAddress=" + this.withdrawAddress + ", withdrawPrivateKey=" + this.withdrawPrivateKey + ", withdrawMnemonic=" + this.withdrawMnemonic + ", feeAddress=" + this.feeAddress + ", feePrivateKey=" + this.feePrivateKey + ", helpActiveAddress=" + this.helpActiveAddress + ", helpActivePrivateKey=" + this.helpActivePrivateKey + ", activeAddress=" + this.activeAddress + ", listenerFromAddress=" + this.listenerFromAddress + ", listenerToAddress=" + this.listenerToAddress + ", ethWallet=" + this.ethWallet + ", etcWallet=" + this.etcWallet + ", bscWallet=" + this.bscWallet + ", hecoWallet=" + this.hecoWallet + ", okexWallet=" + this.okexWallet + ", btcWallet=" + this.btcWallet + ", tronWallet=" + this.tronWallet + ")";
        }
    }
}
