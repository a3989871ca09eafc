/*
 * Wraps an EVM JSON-RPC node behind the IHecoWallet interface, delegating balance, transfer, gas
 * and token queries to Web3jUtils with one lazily built Web3j client and the configured chain id.
 * Methods that take a contract address dispatch on it: blank means the chain's native coin,
 * otherwise an ERC-20 style token. getTransactionByBlockNumber scans one block and filters its
 * transactions by sender, contract and recipient. It fetches a receipt for each transaction and
 * turns successful ones into TransactionDTOs: one per native transfer, or one per matching
 * Transfer log for token calls.
 */
package com.fennotix.mirror.blockchain.okex;

import com.google.common.collect.Lists;
import com.fennotix.mirror.blockchain.dto.TransactionDTO;
import com.fennotix.mirror.blockchain.heco.IHecoWallet;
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
 * Built through the Lombok builder; rpcUrl must be set before the first RPC call unless a ready
 * Web3j client is passed to the builder, and chainId is handed to every signing transfer call.
 */
@Builder
@Getter
public class OkexWallet implements IHecoWallet {
    private static final Logger log = LoggerFactory.getLogger(OkexWallet.class);

    /**
     * Compared case-insensitively against the start of a transaction's input to pick out direct
     * token transfer calls.
     */
    private static final String TRANSFER_METHOD_ID = "0xa9059cbb";
    /**
     * Web3j's EventEncoder hashes the Transfer event signature, and the result is matched against
     * topic 0 of each receipt log to find token Transfer events.
     */
    private static final String TRANSFER_EVENT_TOPIC = EventEncoder.buildEventSignature("Transfer(address,address,uint256)");

    public OkHttpClient okHttpClient;
    private String rpcUrl;
    private Long chainId;
    private String contractAddressUsdt;
    private Web3j web3j;

    /**
     * Creates the client on first use from rpcUrl and okHttpClient, then caches it in the field so
     * every later call shares the same client; a client supplied through the builder is used as
     * is.
     */
    public Web3j web3j() {
        if (web3j == null) {
            web3j = Web3j.build(new HttpService(rpcUrl, okHttpClient));
        }

        return web3j;
    }

    @Override
    public BigDecimal getBalance(String address, String contractAddress) {
        // A blank contract address (null, empty or whitespace) means the native coin balance; any
        // other value is treated as a token contract.
        if (StringUtils.isBlank(contractAddress)) {
            return Web3jUtils.getBalance(web3j(), address);
        }
        return Web3jUtils.getTokenBalance(web3j(), address, contractAddress);
    }

    @Override
    public BigDecimal getBalance(String address) {
        return Web3jUtils.getBalance(web3j(), address);
    }

    @Override
    public BigDecimal getTokenBalance(String address, String contractAddress) {
        return Web3jUtils.getTokenBalance(web3j(), address, contractAddress);
    }

    @Override
    public TransactionDTO transferBnb(String fromAddress, String toAddress, String privateKey, BigDecimal amount) {
        return Web3jUtils.transfer(web3j(), fromAddress, toAddress, privateKey, amount, chainId, true);
    }

    @Override
    public TransactionDTO transferBnbWithFee(String fromAddress, String toAddress, String privateKey, BigDecimal amount) {
        return Web3jUtils.transferWithFee(web3j(), fromAddress, toAddress, privateKey, amount, chainId);
    }

    @Override
    public TransactionDTO transferBnbSpecifyGasPriceRate(String fromAddress, String toAddress, String privateKey, BigDecimal amount, BigDecimal gasPriceRate) {
        return Web3jUtils.transferSpecifyGasPriceRate(web3j(), fromAddress, toAddress, privateKey, amount, gasPriceRate, chainId);
    }

    @Override
    public TransactionDTO transferBnbByNonce(String fromAddress, String toAddress, String privateKey, BigDecimal amount, BigInteger nonce, BigInteger gasLimit, BigInteger gasPrice) {
        return Web3jUtils.transferByNonce(web3j(), fromAddress, toAddress, privateKey, amount, nonce, gasLimit, gasPrice, chainId);
    }

    @Override
    public TransactionDTO transferToken(String fromAddress, String toAddress, String privateKey, String contractAddress, BigDecimal amount) {
        return Web3jUtils.transferToken(web3j(), fromAddress, toAddress, privateKey, contractAddress, amount, chainId, true);
    }

    @Override
    public TransactionDTO transferTokenSpecifyGasPriceRate(String fromAddress, String toAddress, String privateKey, String contractAddress, BigDecimal amount, BigDecimal gasPriceRate) {
        return Web3jUtils.transferTokenSpecifyGasPriceRate(web3j(), fromAddress, toAddress, privateKey, contractAddress, amount, gasPriceRate, chainId);
    }

    @Override
    public TransactionDTO transferTokenByNonce(String fromAddress, String toAddress, String privateKey, String contractAddress, BigDecimal amount, BigInteger nonce, BigInteger gasLimit, BigInteger gasPrice) {
        return Web3jUtils.transferTokenByNonce(web3j(), fromAddress, toAddress, privateKey, contractAddress, amount, nonce, gasLimit, gasPrice, chainId);
    }

    @Override
    public TransactionDTO transfer(String fromAddress, String toAddress, String privateKey, String contractAddress, BigDecimal amount) {
        // Same dispatch as getBalance: blank contract address sends the native coin, otherwise the
        // token transfer path signs a call to the contract.
        if (StringUtils.isBlank(contractAddress)) {
            return Web3jUtils.transfer(web3j(), fromAddress, toAddress, privateKey, amount, chainId, true);
        }

        return Web3jUtils.transferToken(web3j(), fromAddress, toAddress, privateKey, contractAddress, amount, chainId, true);
    }

    @Override
    public TransactionDTO transferSpecifyGasPriceRate(String fromAddress, String toAddress, String privateKey, String contractAddress, BigDecimal amount, BigDecimal gasPriceRate) {
        if (StringUtils.isBlank(contractAddress)) {
            return Web3jUtils.transferSpecifyGasPriceRate(web3j(), fromAddress, toAddress, privateKey, amount, gasPriceRate, chainId);
        }
        return Web3jUtils.transferTokenSpecifyGasPriceRate(web3j(), fromAddress, toAddress, privateKey, contractAddress, amount, gasPriceRate, chainId);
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

    @Override
    public BigInteger getProdGasPrice() {
        return null;
    }

    @Override
    public BigInteger getEstimateGas(String fromAddress, String toAddress, String data) {
        return Web3jUtils.getEstimateGas(web3j(), fromAddress, toAddress, data);
    }

    @Override
    public Transaction getTransaction(String txHash) {
        return Web3jUtils.getTransaction(web3j(), txHash);
    }

    @Override
    public TransactionReceipt getTransactionReceipt(String txHash) {
        return Web3jUtils.getTransactionReceipt(web3j(), txHash);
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
    public BigInteger getAllowanceAmount(String fromAddress, String toAddress, String contractAddress) {
        return Web3jUtils.getAllowanceAmount(web3j(), fromAddress, toAddress, contractAddress);
    }

    @Override
    public BigDecimal getDecimalAmount(BigInteger balance, int decimals) {
        return Web3jUtils.getDecimalAmount(balance, decimals);
    }

    /**
     * Returns an empty list for a block with no transactions; a transaction is skipped if its
     * receipt is missing, failed or filtered out. An empty or null listener list disables that
     * filter, and listener matching uses List.contains, so entries must match the case of the
     * addresses compared. Each transaction costs one receipt request, plus further block requests
     * when DTOs are built.
     */
    @Override
    public List<TransactionDTO> getTransactionByBlockNumber(BigInteger blockNumber, String contractAddress, List<String> listenerFromAddress, List<String> listenerToAddress) {

        List<TransactionDTO> transactionDTOList = Lists.newArrayList();
        EthBlock.Block block = getBlockByNumber(blockNumber);
        // The block must carry full transaction objects, since each result is cast to
        // TransactionObject and a hash-only block would make that cast throw.
        List<EthBlock.TransactionResult> list = block.getTransactions();

        if (CollectionUtils.isEmpty(list)) {
            return transactionDTOList;
        }

        for (EthBlock.TransactionResult result : list) {
            final EthBlock.TransactionObject transactionObject = (EthBlock.TransactionObject) result.get();
            if (transactionObject == null) {
                continue;
            }

            final String txHash = transactionObject.getHash();

            // The receipt supplies the status, sender, gas used and logs that the transaction
            // object alone lacks.
            final TransactionReceipt transactionReceipt = getTransactionReceipt(txHash);
            if (transactionReceipt == null) {
                log.info("tx_hash not found transactionObject.{}", txHash);
                continue;
            }
            // a reverted transaction moved nothing
            if (!transactionReceipt.isStatusOK()) {
                continue;
            }
            //发起交易地址
            final String from = transactionReceipt.getFrom();

            // The sender filter uses the receipt's from address and applies to both the native and
            // the token branch.
            if (!CollectionUtils.isEmpty(listenerFromAddress) && !listenerFromAddress.contains(from)) {
                continue;
            }

            // With a contract address given, only calls sent directly to that contract whose input
            // starts with the transfer method id are kept.
            if (StringUtils.isNotBlank(contractAddress)) {

                //非合约地址
                if (!contractAddress.equalsIgnoreCase(transactionObject.getTo())) {
                    continue;
                }

                final String input = transactionObject.getInput();
                // Input of at least 74 characters covers "0x", the 8 hex digits of the method id
                // and the first 64-digit argument word. Characters 34 to 73 are the last 40 digits
                // of that word, which hold the 20-byte recipient address. For example, 2 + 8 = 10
                // characters precede the word, plus 24 padding digits gives offset 34.
                if (input == null || input.length() < 74 || !StringUtils.startsWithIgnoreCase(input, TRANSFER_METHOD_ID)) {
                    continue;
                }

                //目标交易地址
                final String to = "0x" + input.substring(34, 74);

                //根据监听过滤交易地址
                if (!CollectionUtils.isEmpty(listenerToAddress) && !listenerToAddress.contains(to)) {
                    continue;
                }
                // May add several DTOs or none, because one entry is built for each matching
                // Transfer log in the receipt.
                transactionDTOList.addAll(buildContractAddress(transactionObject, transactionReceipt, contractAddress));
            } else {
                // Native branch: the recipient comes from the receipt, and the transfer amount
                // comes later from the transaction's value.
                final String to = transactionReceipt.getTo();

                if (!CollectionUtils.isEmpty(listenerToAddress) && !listenerToAddress.contains(to)) {
                    continue;
                }
                transactionDTOList.add(buildBnb(transactionObject, transactionReceipt));
            }
        }

        return transactionDTOList;
    }

    /**
     * Fills a DTO for a native coin transfer from the transaction object (value, nonce, gas price,
     * gas limit) and the receipt (hash, addresses, block), then fetches the block again for its
     * timestamp.
     */
    private TransactionDTO buildBnb(EthBlock.TransactionObject transactionObject, TransactionReceipt transactionReceipt) {
        TransactionDTO transactionDTO = new TransactionDTO();

        final BigInteger value = transactionObject.getValue();
        transactionDTO.setTransferAmount(EthUnitUtils.weiToEth(value));
        transactionDTO.setTransactionHash(transactionReceipt.getTransactionHash());
        transactionDTO.setNonce(transactionObject.getNonce());
        transactionDTO.setGasPrice(transactionObject.getGasPrice());
        transactionDTO.setGasLimit(transactionObject.getGas());
        // The fee is gas actually used times the gas price in wei, converted by weiToEth; for
        // example 21000 × 5,000,000,000 gives 105,000,000,000,000 wei before conversion.
        transactionDTO.setTransactionFee(EthUnitUtils.weiToEth(transactionReceipt.getGasUsed().multiply(transactionDTO.getGasPrice())));
        transactionDTO.setFromAddress(transactionReceipt.getFrom());
        transactionDTO.setToAddress(transactionReceipt.getTo());
        transactionDTO.setBlockNumber(transactionReceipt.getBlockNumber());

        // The block timestamp is in seconds and is turned into a LocalDateTime by
        // DateUtils.convertSecond.
        final EthBlock.Block block = getBlockByNumber(transactionReceipt.getBlockNumber());
        LocalDateTime timestamp = DateUtils.convertSecond(block.getTimestamp().longValue());
        transactionDTO.setTransactionTimestamp(timestamp);
        return transactionDTO;
    }

    /**
     * Walks every log in the receipt and builds one DTO per Transfer event emitted by the given
     * contract, so logs from other contracts or of other events are skipped. Each DTO repeats the
     * transaction-level fields and fetches the block timestamp again.
     */
    private List<TransactionDTO> buildContractAddress(EthBlock.TransactionObject transactionObject, TransactionReceipt transactionReceipt, String contractAddress) {
        List<TransactionDTO> transactionDTOList = Lists.newArrayList();

        // A single call can emit several Transfer events, and each produces its own entry with the
        // same hash, fee and sender.
        for (Log ethLog : transactionReceipt.getLogs()) {
            if (!isTransferLog(ethLog, contractAddress)) {
                continue;
            }
            TransactionDTO transactionDTO = new TransactionDTO();
            transactionDTO.setContractAddress(contractAddress);
            // The amount is read from the log's data, not from the transaction input, so it
            // reflects the Transfer event the contract actually emitted.
            transactionDTO.setTransferAmount(getAmount(ethLog, contractAddress));

            transactionDTO.setTransactionHash(transactionReceipt.getTransactionHash());
            transactionDTO.setNonce(transactionObject.getNonce());
            transactionDTO.setGasPrice(transactionObject.getGasPrice());
            transactionDTO.setGasLimit(transactionObject.getGas());
            transactionDTO.setTransactionFee(EthUnitUtils.weiToEth(transactionReceipt.getGasUsed().multiply(transactionDTO.getGasPrice())));
            transactionDTO.setFromAddress(transactionReceipt.getFrom());
            // The recipient is the Transfer log's indexed to (topic 2); the receipt's to is the contract.
            transactionDTO.setToAddress(Numeric.toHexStringWithPrefixZeroPadded(Numeric.toBigInt(ethLog.getTopics().get(2)), 40));
            transactionDTO.setBlockNumber(transactionReceipt.getBlockNumber());

            final EthBlock.Block block = getBlockByNumber(transactionReceipt.getBlockNumber());
            LocalDateTime timestamp = DateUtils.convertSecond(block.getTimestamp().longValue());
            transactionDTO.setTransactionTimestamp(timestamp);
            transactionDTOList.add(transactionDTO);
        }

        return transactionDTOList;
    }

    /**
     * Requires the log to come from the given contract (case-insensitive) and to have a first
     * topic equal to the Transfer event hash; a log with null or empty topics is rejected.
     */
    private boolean isTransferLog(Log ethLog, String contractAddress) {
        List<String> topics = ethLog.getTopics();
        return StringUtils.equalsIgnoreCase(ethLog.getAddress(), contractAddress)
                && topics != null && !topics.isEmpty()
                && StringUtils.equalsIgnoreCase(topics.get(0), TRANSFER_EVENT_TOPIC);
    }

    /**
     * Transfer's two addresses are indexed and live in topics, so only the uint256 value is in the
     * log data and decoded here; that raw integer is then scaled by the token's decimals.
     */
    private BigDecimal getAmount(Log ethLog, String contractAddress) {
        Event transferEvent = new Event(
                "Transfer", Arrays.asList(new TypeReference<Address>(true) {
        }, new TypeReference<Address>(true) {
        }, new TypeReference<Uint256>() {
        }));

        List<Type> nonIndexedValues = FunctionReturnDecoder.decode(ethLog.getData(), transferEvent.getNonIndexedParameters());
        BigInteger value = (BigInteger) nonIndexedValues.get(0).getValue();
        // Queries the contract's decimals over RPC for every log decoded, so each token entry
        // costs an extra call.
        int decimals = getTokenDecimals(contractAddress).intValue();
        return getDecimalAmount(value, decimals);
    }


    /**
     * Estimates a fee as current gas price times estimated gas for a call with no data between the
     * two addresses, converted from wei with weiToEth.
     */
    @Override
    public BigDecimal getTransactionFee(String fromAddress, String toAddress) {
        BigInteger gasPrice = getGasPrice();

        // Passing null data estimates a plain value transfer, so this figure does not cover a
        // token call's larger gas use.
        BigInteger gasLimit = getEstimateGas(fromAddress, toAddress, null);
        return EthUnitUtils.weiToEth(gasPrice.multiply(gasLimit));
    }
}
