/*
 * Wraps a JSON-RPC node so that callers can read balances, send native-coin and token transfers,
 * and scan blocks for incoming transfers. Almost every public method hands a lazily built Web3j
 * client, plus the builder-supplied chainId, to a Web3jUtils call. The block scan loads one block
 * and then fetches a receipt for each transaction in it. It drops reverted transactions and
 * filters on sender and recipient lists. Each surviving transaction is turned into
 * TransactionDTOs, either from the transaction value or from the contract's Transfer logs.
 * Instances come from the Lombok builder, and rpcUrl and okHttpClient must be set before the first
 * node call.
 */
package com.fennotix.mirror.blockchain.heco;

import com.google.common.collect.Lists;
import com.fennotix.mirror.blockchain.dto.TransactionDTO;
import com.fennotix.mirror.blockchain.util.DateUtils;
import com.fennotix.mirror.blockchain.util.EthUnitUtils;
import com.fennotix.mirror.blockchain.util.Web3jUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;

import lombok.Builder;
import lombok.Getter;

import okhttp3.OkHttpClient;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.web3j.abi.EventEncoder;
import org.web3j.abi.FunctionReturnDecoder;
import org.web3j.abi.TypeReference;
import org.web3j.abi.datatypes.Address;
import org.web3j.abi.datatypes.Event;
import org.web3j.abi.datatypes.Type;
import org.web3j.abi.datatypes.generated.Uint256;
import org.web3j.protocol.Web3j;
import org.web3j.protocol.core.methods.response.EthBlock;
import org.web3j.protocol.core.methods.response.Log;
import org.web3j.protocol.core.methods.response.Transaction;
import org.web3j.protocol.core.methods.response.TransactionReceipt;
import org.web3j.protocol.http.HttpService;
import org.web3j.utils.Numeric;

/**
 * 
 * HecoWallet
 *
 */
@Builder
@Getter
public class HecoWallet implements IHecoWallet {

    private static final Logger log = LoggerFactory.getLogger(HecoWallet.class);

    /**
     * Keccak-256 hash of the standard Transfer event signature, in hex. Matching logs carry it as
     * topic 0, and isTransferLog compares it against that topic without regard to case.
     */
    private static final String TRANSFER_EVENT_TOPIC = EventEncoder.buildEventSignature("Transfer(address,address,uint256)");

    /**
     * okHttpClient
     */
    public OkHttpClient okHttpClient;

    /**
     * heco nodes
     */
    private String rpcUrl;

    /**
     * chain_id
     */
    private Long chainId;

    /**
     * usdt heco
     */
    private String contractAddressUsdt;

    private Web3j web3j;

    /**
     * Builds the client on the first call from rpcUrl and okHttpClient, then returns the same
     * instance on every later call. All node calls in this class go through here rather than
     * reading the field directly.
     */
    public Web3j web3j() {
        if (web3j == null) {
            this.web3j = Web3j.build(new HttpService(rpcUrl, okHttpClient));
        }
        return web3j;
    }


    /**
     * StringUtils.isBlank treats null, "" and whitespace-only strings as blank, so any of these
     * selects the native balance and not a token balance.
     */
    @Override
    public BigDecimal getBalance(String address, String contractAddress) {
        // eth
        if (StringUtils.isBlank(contractAddress)) {
            return Web3jUtils.getBalance(web3j(), address);
        }
        // 代币
        return Web3jUtils.getTokenBalance(web3j(), address, contractAddress);
    }

    @Override
    public BigDecimal getBalance(String address) {
        return Web3jUtils.getBalance(web3j(), address);
    }

    @Override
    public BigDecimal getTokenBalance(String address, String contractAddress) {
        // 代币
        return Web3jUtils.getTokenBalance(web3j(), address, contractAddress);
    }

    /**
     * The trailing true passed here, and in the other transfer calls, is a fixed flag argument of
     * Web3jUtils and is not exposed to callers of this class.
     */
    @Override
    public TransactionDTO transferBnb(String sourceAddress, String destinationAddress, String privateKey, BigDecimal amount) {
        return Web3jUtils.transfer(web3j(), sourceAddress, destinationAddress, privateKey, amount, chainId, true);
    }

    @Override
    public TransactionDTO transferBnbWithFee(String sourceAddress, String destinationAddress, String privateKey, BigDecimal amount) {
        return Web3jUtils.transferWithFee(web3j(), sourceAddress, destinationAddress, privateKey, amount, chainId);
    }

    @Override
    public TransactionDTO transferBnbSpecifyGasPriceRate(String sourceAddress, String destinationAddress, String privateKey, BigDecimal amount, BigDecimal gasRatio) {
        return Web3jUtils.transferSpecifyGasPriceRate(web3j(), sourceAddress, destinationAddress, privateKey, amount, gasRatio, chainId);
    }

    @Override
    public TransactionDTO transferBnbByNonce(String sourceAddress, String destinationAddress, String privateKey, BigDecimal amount,
                                          BigInteger nonce, BigInteger gasLimit, BigInteger gasPrice) {
        return Web3jUtils.transferByNonce(web3j(), sourceAddress, destinationAddress, privateKey, amount, nonce, gasLimit, gasPrice, chainId);
    }

    @Override
    public TransactionDTO transferToken(String sourceAddress, String destinationAddress, String privateKey, String contractAddress, BigDecimal amount) {
        return Web3jUtils.transferToken(web3j(), sourceAddress, destinationAddress, privateKey, contractAddress, amount, chainId, true);
    }

    @Override
    public TransactionDTO transferTokenSpecifyGasPriceRate(String sourceAddress, String destinationAddress, String privateKey, String contractAddress,
                                                            BigDecimal amount, BigDecimal gasRatio) {
        return Web3jUtils.transferTokenSpecifyGasPriceRate(web3j(), sourceAddress, destinationAddress, privateKey, contractAddress, amount, gasRatio, chainId);
    }

    @Override
    public TransactionDTO transferTokenByNonce(String sourceAddress, String destinationAddress, String privateKey, String contractAddress,
                                                BigDecimal amount, BigInteger nonce, BigInteger gasLimit, BigInteger gasPrice) {
        return Web3jUtils.transferTokenByNonce(web3j(), sourceAddress, destinationAddress, privateKey, contractAddress, amount, nonce, gasLimit, gasPrice, chainId);
    }

    /**
     * Same routing as getBalance: a blank contractAddress sends the native coin, and anything else
     * is treated as the token contract to call.
     */
    @Override
    public TransactionDTO transfer(String sourceAddress, String destinationAddress, String privateKey, String contractAddress,
                                   BigDecimal amount) {
        if (StringUtils.isBlank(contractAddress)) {
            return Web3jUtils.transfer(web3j(), sourceAddress, destinationAddress, privateKey, amount, chainId, true);
        }

        return Web3jUtils.transferToken(web3j(), sourceAddress, destinationAddress, privateKey, contractAddress, amount, chainId, true);

    }

    @Override
    public TransactionDTO transferSpecifyGasPriceRate(String sourceAddress, String destinationAddress, String privateKey, String contractAddress, BigDecimal amount, BigDecimal gasRatio) {
        if (StringUtils.isBlank(contractAddress)) {
            return Web3jUtils.transferSpecifyGasPriceRate(web3j(), sourceAddress, destinationAddress, privateKey, amount, gasRatio, chainId);
        }

        return Web3jUtils.transferTokenSpecifyGasPriceRate(web3j(), sourceAddress, destinationAddress, privateKey, contractAddress, amount, gasRatio, chainId);
    }

    @Override
    public BigInteger getBlockNumber() {
        return Web3jUtils.getBlockNumber(web3j());
    }

    @Override
    public BigInteger getNonce(String address) {
        return Web3jUtils.getNonce(web3j(), address);
    }

    @Override
    public EthBlock.Block getBlockByNumber(BigInteger blockNumber) {
        return Web3jUtils.getBlockByNumber(web3j(), blockNumber);
    }

    @Override
    public BigInteger getGasPrice() {
        return Web3jUtils.getGasPrice(web3j());
    }

    /**
     * Always returns null, so any caller of this method must handle a null gas price.
     */
    @Override
    public BigInteger getProdGasPrice() {
        // 不支持
        return null;
    }

    @Override
    public BigInteger getEstimateGas(String sourceAddress, String destinationAddress, String data) {
        return Web3jUtils.getEstimateGas(web3j(), sourceAddress, destinationAddress, data);
    }

    @Override
    public Transaction getTransaction(String transactionHash) {
        return Web3jUtils.getTransaction(web3j(), transactionHash);
    }

    @Override
    public TransactionReceipt getTransactionReceipt(String transactionHash) {
        return Web3jUtils.getTransactionReceipt(web3j(), transactionHash);
    }

    @Override
    public String getTokenName(String contractAddress) {
        return Web3jUtils.getTokenName(web3j(), contractAddress);
    }

    @Override
    public String getTokenSymbol(String contractAddress) {
        return Web3jUtils.getTokenSymbol(web3j(), contractAddress);
    }

    @Override
    public BigInteger getTokenDecimals(String contractAddress) {
        return Web3jUtils.getTokenDecimals(web3j(), contractAddress);
    }

    @Override
    public BigDecimal getTokenTotalSupply(String contractAddress) {
        return Web3jUtils.getTokenTotalSupply(web3j(), contractAddress);
    }

    @Override
    public BigInteger getAllowanceAmount(String src, String dst, String contractAddress) {
        return Web3jUtils.getAllowanceAmount(web3j(), src, dst, contractAddress);
    }

    @Override
    public BigDecimal getDecimalAmount(BigInteger amount, int decimals) {
        return Web3jUtils.getDecimalAmount(amount, decimals);
    }

    /**
     * Takes an empty listener list, or null, to mean no filtering on that side. A non-empty list
     * is checked with List.contains, which matches exactly and is case-sensitive, so listed
     * addresses must use the same letter case the node returns.
     */
    @Override
    public List<TransactionDTO> getTransactionByBlockNumber(BigInteger blockNumber, String contractAddress, List<String> listenerFromAddress,
                                                             List<String> listenerToAddress) {
        List<TransactionDTO> transactionDTOList = Lists.newArrayList();
        // 获取区块的整个信息
        EthBlock.Block block = getBlockByNumber(blockNumber);
        // 区块中的每笔交易
        List<EthBlock.TransactionResult> list = block.getTransactions();
        if (CollectionUtils.isEmpty(list)) {
            return transactionDTOList;
        }

        for (EthBlock.TransactionResult result : list) {
            // The cast needs the block to hold full transaction objects; a bare-hash result would
            // not cast to TransactionObject.
            EthBlock.TransactionObject transactionObject = (EthBlock.TransactionObject) result.get();
            if (transactionObject == null) {
                continue;
            }
            String txHash = transactionObject.getHash();

            // Makes one extra RPC round trip for every transaction in the block, on top of the
            // block fetch itself.
            TransactionReceipt transactionReceipt = getTransactionReceipt(txHash);
            if (transactionReceipt == null) {
                log.info("tx_hash not found transactionObject.{}", txHash);
                continue;
            }
            // a reverted transaction moved nothing
            if (!transactionReceipt.isStatusOK()) {
                continue;
            }
            // The sender filter uses the receipt's from and runs before the token and native paths
            // split, so it applies to both.
            String from = transactionReceipt.getFrom();
            // 需要监听的地址，一般为用户的充值地址等，第一层过滤
            if (!CollectionUtils.isEmpty(listenerFromAddress) && !listenerFromAddress.contains(from)) {
                continue;
            }
            // 代币合约符合则为代币交易
            if (StringUtils.isNotBlank(contractAddress)) {
                // Only calls made straight to the token contract qualify; a transfer made inside
                // another contract's call has a different to and is skipped.
                if (!contractAddress.equalsIgnoreCase(transactionObject.getTo())) {
                    continue;
                }
                String input = transactionObject.getInput();
                // 74 characters is "0x" (2) plus the 4-byte selector (8 hex) plus the first
                // 32-byte argument (64 hex). Anything shorter cannot hold an address argument.
                if (input == null || input.length() < 74) {
                    continue;
                }
                // 从调用数据中截取接收地址
                String to = "0x" + input.substring(34, 74);
                // 需要监听的地址，一般为用户的充值地址等，第一层过滤
                if (!CollectionUtils.isEmpty(listenerToAddress) && !listenerToAddress.contains(to)) {
                    continue;
                }
                // May add zero, one or several entries: one for each Transfer log from this
                // contract whose recipient equals the decoded address.
                transactionDTOList.addAll(buildContractAddress(transactionObject, transactionReceipt, contractAddress));
                continue;
            }
            // 否则就是bnb交易
            String to = transactionReceipt.getTo();
            // 需要监听的地址，一般为用户的充值地址等，第一层过滤
            if (!CollectionUtils.isEmpty(listenerToAddress) && !listenerToAddress.contains(to)) {
                continue;
            }
            transactionDTOList.add(buildBnb(transactionObject, transactionReceipt));
        }
        return transactionDTOList;
    }

    /**
     * building 以太坊 transaction
     *
     * @param transactionObject 交易对象
     * @return 单笔交易
     */
    private TransactionDTO buildBnb(EthBlock.TransactionObject transactionObject, TransactionReceipt transactionReceipt) {
        // Builds a native-coin record: the amount comes from the transaction value, while hash,
        // sender, recipient, block and gas used come from the receipt.
        TransactionDTO transactionDTO = new TransactionDTO();
        // value
        BigInteger value = transactionObject.getValue();
        transactionDTO.setTransferAmount(EthUnitUtils.weiToEth(value));
        // transaction hash
        transactionDTO.setTransactionHash(transactionReceipt.getTransactionHash());
        // nonce
        transactionDTO.setNonce(transactionObject.getNonce());
        // gas_price
        transactionDTO.setGasPrice(transactionObject.getGasPrice());
        // gas_limit
        transactionDTO.setGasLimit(transactionObject.getGas());
        // transaction_fee
        transactionDTO.setTransactionFee(EthUnitUtils.weiToEth(transactionReceipt.getGasUsed().multiply(transactionDTO.getGasPrice())));
        // from
        transactionDTO.setFromAddress(transactionReceipt.getFrom());
        // to
        transactionDTO.setToAddress(transactionReceipt.getTo());
        // blockNumber
        transactionDTO.setBlockNumber(transactionReceipt.getBlockNumber());
        // blockTime
        EthBlock.Block block = getBlockByNumber(transactionReceipt.getBlockNumber());
        LocalDateTime timestamp = DateUtils.convertSecond(block.getTimestamp().longValue());
        transactionDTO.setTransactionTimestamp(timestamp);
        return transactionDTO;
    }


    /**
     * Called only after the caller has checked that the input is at least 74 characters, so the
     * substring below cannot go out of range.
     */
    private List<TransactionDTO> buildContractAddress(EthBlock.TransactionObject transactionObject, TransactionReceipt transactionReceipt,
                                                       String contractAddress) {
        List<TransactionDTO> transactionDTOList = Lists.newArrayList();
        String recipient = "0x" + transactionObject.getInput().substring(34, 74);

        // logs
        for (Log ethLog : transactionReceipt.getLogs()) {
            if (!isTransferLog(ethLog, contractAddress, recipient)) {
                continue;
            }
            TransactionDTO transactionDTO = new TransactionDTO();
            // contractAddress
            transactionDTO.setContractAddress(contractAddress);
            // value
            transactionDTO.setTransferAmount(getAmount(ethLog, contractAddress));
            // transaction hash
            transactionDTO.setTransactionHash(transactionReceipt.getTransactionHash());
            // nonce
            transactionDTO.setNonce(transactionObject.getNonce());
            // gas_price
            transactionDTO.setGasPrice(transactionObject.getGasPrice());
            // gas_limit
            transactionDTO.setGasLimit(transactionObject.getGas());
            // transaction_fee
            transactionDTO.setTransactionFee(EthUnitUtils.weiToEth(transactionReceipt.getGasUsed().multiply(transactionDTO.getGasPrice())));
            // from
            transactionDTO.setFromAddress(transactionReceipt.getFrom());
            // to: the Transfer log's indexed recipient (topic 2), not the receipt's to (the contract)
            transactionDTO.setToAddress(Numeric.toHexStringWithPrefixZeroPadded(Numeric.toBigInt(ethLog.getTopics().get(2)), 40));
            // blockNumber
            transactionDTO.setBlockNumber(transactionReceipt.getBlockNumber());
            // blockTime
            EthBlock.Block block = getBlockByNumber(transactionReceipt.getBlockNumber());
            LocalDateTime timestamp = DateUtils.convertSecond(block.getTimestamp().longValue());
            transactionDTO.setTransactionTimestamp(timestamp);
            transactionDTOList.add(transactionDTO);
        }
        return transactionDTOList;
    }

    /**
     * A log counts only if it has at least three topics (signature, sender, recipient), was
     * emitted by the given contract, and carries the Transfer signature hash as topic 0. The last
     * 40 hex characters of topic 2 must also equal the recipient, compared without regard to case.
     */
    private boolean isTransferLog(Log ethLog, String contractAddress, String recipient) {
        List<String> topics = ethLog.getTopics();
        if (topics == null || topics.size() < 3 || !contractAddress.equalsIgnoreCase(ethLog.getAddress())) {
            return false;
        }
        if (!TRANSFER_EVENT_TOPIC.equalsIgnoreCase(topics.get(0))) {
            return false;
        }
        String topicRecipient = topics.get(2);
        return topicRecipient != null && topicRecipient.length() >= 40
                && recipient.equalsIgnoreCase("0x" + topicRecipient.substring(topicRecipient.length() - 40));
    }

    /**
     * Amount and sender are indexed differently in the event: the two addresses live in topics,
     * and only the uint256 amount is in the log data. Decoding against the non-indexed parameters
     * therefore yields a one-element list.
     */
    private BigDecimal getAmount(Log ethLog, String contractAddress) {
        Event transferEvent = new Event("Transfer", Arrays.asList(
                new TypeReference<Address>(true) {
                },
                new TypeReference<Address>(true) {
                },
                new TypeReference<Uint256>() {
                }));
        List<Type> nonIndexedValues = FunctionReturnDecoder.decode(ethLog.getData(), transferEvent.getNonIndexedParameters());

        BigInteger value = (BigInteger) nonIndexedValues.get(0).getValue(); // value

        // Queries the contract's decimals for every log, so each decoded amount also costs one
        // RPC.
        int decimals = this.getTokenDecimals(contractAddress).intValue();

        return this.getDecimalAmount(value, decimals);
    }

    /**
     * Estimates with null call data, i.e. a plain value transfer, and multiplies by the current
     * average gas price. For example, 21000 gas at 5000000000 wei is 105000000000000 wei before
     * conversion.
     */
    @Override
    public BigDecimal getTransactionFee(String sourceAddress, String destinationAddress) {
        BigInteger gasPrice = this.getGasPrice();
        BigInteger gasLimit = this.getEstimateGas(sourceAddress, destinationAddress, null);
        return EthUnitUtils.weiToEth(gasPrice.multiply(gasLimit));
    }
}
