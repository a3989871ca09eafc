/*
 * Wraps a BNB Smart Chain JSON-RPC endpoint for balance queries, native and token transfers, chain
 * lookups and the extraction of completed transfers into TransactionDTO objects. Almost every
 * public method passes the lazily built Web3j client and the configured chainId to Web3jUtils and
 * returns its result unchanged. The block scanner and the single-transaction lookup share the
 * private builders, which fill a TransactionDTO from a transaction, its receipt and its block's
 * timestamp. For token transfers, the recipient and amount are read from Transfer event logs
 * rather than from the receipt's to, which is the contract.
 */
package com.fennotix.mirror.blockchain.bsc;

import com.google.common.collect.Lists;
import com.fennotix.mirror.basic.common.code.CommonStatusCode;
import com.fennotix.mirror.basic.web.exception.BusinessException;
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
import lombok.extern.slf4j.Slf4j;

import okhttp3.OkHttpClient;

import org.apache.commons.lang3.StringUtils;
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
 * Built through the Lombok builder, so rpcUrl, chainId and okHttpClient must be set there before
 * any chain call; the Getter also exposes every field, including the cached client.
 */
@Slf4j
@Getter
@Builder
public class BscWallet implements IBscWallet {

    /**
     * Selector of transfer(address,uint256), which token transfer call data starts with.
     */
    private static final String TRANSFER_METHOD_ID = "0xa9059cbb";

    /**
     * Topic 0 of a Transfer(address,address,uint256) event, the Keccak hash of that signature; the
     * indexed flags do not change the signature, so they do not change this value.
     */
    private static final String TRANSFER_TOPIC = EventEncoder.encode(new Event("Transfer",
            Arrays.asList(
                    new TypeReference<Address>(true) {
                    },
                    new TypeReference<Address>(true) {
                    },
                    new TypeReference<Uint256>() {
                    }
            )));

    /**
     * HTTP client handed to HttpService when the Web3j client is first built; changing it
     * afterwards has no effect on an already built client.
     */
    public OkHttpClient okHttpClient;

    /**
     * rpc url地址.
     */
    private String rpcUrl;

    /**
     * Passed to every signing call in Web3jUtils so that signed transactions carry this chain id.
     */
    private Long chainId;

    /**
     * USDT代币合约地址.
     */
    private String contractAddressUsdt;

    /**
     * Cached client; it stays null until web3j() is first called, unless a value is supplied
     * through the builder.
     */
    private Web3j web3j;

    /**
     * Creates the client from rpcUrl and okHttpClient on first use and returns the same instance
     * on every later call.
     */
    public Web3j web3j() {
        if (web3j == null) {
            web3j = Web3j.build(new HttpService(rpcUrl, okHttpClient));
        }
        return web3j;
    }

    /**
     * A blank contractAddress (null, empty or whitespace) selects the native-coin balance; any
     * other value is treated as a token contract.
     */
    @Override
    public BigDecimal getBalance(final String address, final String contractAddress) {
        if (StringUtils.isBlank(contractAddress)) {
            return Web3jUtils.getBalance(web3j(), address);
        } else {
            return Web3jUtils.getTokenBalance(web3j(), address, contractAddress);
        }
    }

    @Override
    public BigDecimal getBalance(final String address) {
        return Web3jUtils.getBalance(web3j(), address);
    }

    @Override
    public BigDecimal getTokenBalance(final String address, final String contractAddress) {
        return Web3jUtils.getTokenBalance(web3j(), address, contractAddress);
    }

    /**
     * Passes true for the last argument, the same flag that transfer() exposes to callers as
     * decode.
     */
    @Override
    public TransactionDTO transferBnb(final String fromAddress, final String toAddress, final String privateKey, final BigDecimal amount) {
        return Web3jUtils.transfer(web3j(), fromAddress, toAddress, privateKey, amount, chainId, true);
    }

    @Override
    public TransactionDTO transferBnbWithFee(
            final String fromAddress, final String toAddress, final String privateKey, final BigDecimal amount) {

        return Web3jUtils.transferWithFee(web3j(), fromAddress, toAddress, privateKey, amount, chainId);
    }

    @Override
    public TransactionDTO transferBnbSpecifyGasPriceRate(
            final String fromAddress, final String toAddress, final String privateKey, final BigDecimal amount, final BigDecimal gasPriceRate) {

        return Web3jUtils.transferSpecifyGasPriceRate(
                web3j(), fromAddress, toAddress, privateKey, amount, gasPriceRate, chainId);
    }

    @Override
    public TransactionDTO transferBnbByNonce(
            final String fromAddress, final String toAddress, final String privateKey,
            final BigDecimal amount, final BigInteger nonce, final BigInteger gasLimit, final BigInteger gasPrice) {

        return Web3jUtils.transferByNonce(
                web3j(), fromAddress, toAddress, privateKey, amount, nonce, gasLimit, gasPrice, chainId);
    }

    @Override
    public TransactionDTO transferToken(
            final String fromAddress, final String toAddress, final String privateKey, final String contractAddress, final BigDecimal amount) {

        return Web3jUtils.transferToken(web3j(), fromAddress, toAddress, privateKey, contractAddress, amount, chainId, true);
    }

    @Override
    public TransactionDTO transferTokenSpecifyGasPriceRate(
            final String fromAddress, final String toAddress, final String privateKey, final String contractAddress,
            final BigDecimal amount, final BigDecimal gasPriceRate) {

        return Web3jUtils.transferTokenSpecifyGasPriceRate(
                web3j(), fromAddress, toAddress, privateKey, contractAddress, amount, gasPriceRate, chainId);
    }

    @Override
    public TransactionDTO transferTokenByNonce(
            final String fromAddress, final String toAddress, final String privateKey, final String contractAddress,
            final BigDecimal amount, final BigInteger nonce, final BigInteger gasLimit, final BigInteger gasPrice) {

        return Web3jUtils.transferTokenByNonce(
                web3j(), fromAddress, toAddress, privateKey, contractAddress, amount, nonce, gasLimit, gasPrice, chainId);
    }

    /**
     * Chooses native or token transfer by whether contractAddress is blank, and forwards the
     * caller's decode flag unchanged.
     */
    @Override
    public TransactionDTO transfer(
            final String fromAddress, final String toAddress, final String privateKey, final String contractAddress,
            final BigDecimal amount, final boolean decode) {

        if (StringUtils.isBlank(contractAddress)) {
            return Web3jUtils.transfer(web3j(), fromAddress, toAddress, privateKey, amount, chainId, decode);
        } else {
            return Web3jUtils.transferToken(web3j(), fromAddress, toAddress, privateKey, contractAddress, amount, chainId, decode);
        }
    }

    /**
     * Same blank-contract dispatch as transfer(), using the variants that take a gasPriceRate.
     */
    @Override
    public TransactionDTO transferSpecifyGasPriceRate(
            final String fromAddress, final String toAddress, final String privateKey,
            final String contractAddress, final BigDecimal amount, final BigDecimal gasPriceRate) {

        if (StringUtils.isBlank(contractAddress)) {
            return Web3jUtils.transferSpecifyGasPriceRate(
                    web3j(), fromAddress, toAddress, privateKey, amount, gasPriceRate, chainId);
        } else {
            return Web3jUtils.transferTokenSpecifyGasPriceRate(
                    web3j(), fromAddress, toAddress, privateKey, contractAddress, amount, gasPriceRate, chainId);
        }
    }

    @Override
    public BigInteger getBlockNumber() {
        return Web3jUtils.getBlockNumber(web3j());
    }

    @Override
    public BigInteger getNonce(final String address) {
        return Web3jUtils.getNonce(web3j(), address);
    }

    @Override
    public EthBlock.Block getBlockByNumber(final BigInteger blockNumber) {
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
    public BigInteger getEstimateGas(final String fromAddress, final String toAddress, final String data) {
        return Web3jUtils.getEstimateGas(web3j(), fromAddress, toAddress, data);
    }

    @Override
    public Transaction getTransaction(final String txHash) {
        return Web3jUtils.getTransaction(web3j(), txHash);
    }

    @Override
    public TransactionReceipt getTransactionReceipt(final String txHash) {
        return Web3jUtils.getTransactionReceipt(web3j(), txHash);
    }

    @Override
    public String getTokenName(final String contractAddress) {
        return Web3jUtils.getTokenName(web3j(), contractAddress);
    }

    @Override
    public String getTokenSymbol(final String contractAddress) {
        return Web3jUtils.getTokenSymbol(web3j(), contractAddress);
    }

    @Override
    public BigInteger getTokenDecimals(final String contractAddress) {
        return Web3jUtils.getTokenDecimals(web3j(), contractAddress);
    }

    @Override
    public BigDecimal getTokenTotalSupply(final String contractAddress) {
        return Web3jUtils.getTokenTotalSupply(web3j(), contractAddress);
    }

    @Override
    public BigInteger getAllowanceAmount(final String fromAddress, final String toAddress, final String contractAddress) {
        return Web3jUtils.getAllowanceAmount(web3j(), fromAddress, toAddress, contractAddress);
    }

    @Override
    public BigDecimal getDecimalAmount(final BigInteger balance, final int decimals) {
        return Web3jUtils.getDecimalAmount(balance, decimals);
    }

    /**
     * Returns one DTO for each qualifying native transfer, or one for each matching Transfer log
     * of a qualifying token call, in block order. Each transaction costs a receipt request, and
     * each DTO costs a block request; a token DTO also costs a decimals request.
     */
    @Override
    public List<TransactionDTO> getTransactionByBlockNumber(
            final BigInteger blockNumber, final String contractAddress,
            final List<String> listenerFromAddress, final List<String> listenerToAddress) {

        List<TransactionDTO> transactionDTOList = Lists.newArrayList();

        // The cast below assumes this block carries full transaction objects rather than only
        // hashes.
        EthBlock.Block block = this.getBlockByNumber(blockNumber);
        List<EthBlock.TransactionResult> list = block.getTransactions();
        // isEmpty also covers a null list, so a block without transactions yields an empty result.
        if (CollectionUtils.isEmpty(list)) {
            return transactionDTOList;
        }
        for (EthBlock.TransactionResult result : list) {
            EthBlock.TransactionObject transactionObject = (EthBlock.TransactionObject) result.get();
            if (transactionObject == null) {
                continue;
            }
            String txHash = transactionObject.getHash();
            TransactionReceipt transactionReceipt = this.getTransactionReceipt(txHash);
            if (transactionReceipt == null) {
                log.info("tx_hash not found transactionObject.{}", txHash);
                continue;
            }
            // Reverted transactions are dropped, so only receipts whose status is OK produce DTOs.
            if (!transactionReceipt.isStatusOK()) {
                continue;
            }
            String from = transactionReceipt.getFrom();
            // An empty or null allow list lets every sender through. List.contains compares
            // case-sensitively, so entries must match the case in which the node returns
            // addresses.
            if (!CollectionUtils.isEmpty(listenerFromAddress) && !listenerFromAddress.contains(from)) {
                // 判断from地址是否存在白名单，不存在不需要执行
                continue;
            }
            if (StringUtils.isNotBlank(contractAddress)) {
                // Only transactions sent directly to the token contract are examined. Like
                // isTransferLog and getTransactionDTO, this match ignores case.
                if (!contractAddress.equalsIgnoreCase(transactionObject.getTo())) {
                    continue;
                }
                String input = transactionObject.getInput();
                // only transfer calls, whose first argument is the recipient
                if (input == null || input.length() < 74 || !StringUtils.startsWithIgnoreCase(input, TRANSFER_METHOD_ID)) {
                    continue;
                }
                // 从调用数据中截取接收地址
                String to = "0x" + input.substring(34, 74);
                if (!CollectionUtils.isEmpty(listenerToAddress) && !listenerToAddress.contains(to)) {
                    // 判断to地址是否存在白名单，不存在不需要执行
                    continue;
                }
                // The recipient checked above comes from call data, but the DTOs come from the
                // receipt logs, so one call can contribute several entries or none.
                transactionDTOList.addAll(buildContractAddress(transactionObject, transactionReceipt, contractAddress));
            } else {
                // In the native branch both filters use the receipt's own addresses.
                String to = transactionReceipt.getTo();
                if (!CollectionUtils.isEmpty(listenerToAddress) && !listenerToAddress.contains(to)) {
                    // 判断to地址是否存在白名单，不存在不需要执行
                    continue;
                }
                transactionDTOList.add(buildBnb(transactionObject, transactionReceipt));
            }
        }
        return transactionDTOList;
    }

    /**
     * Builds a native-coin DTO from the block's transaction object and its receipt.
     */
    private TransactionDTO buildBnb(
            final EthBlock.TransactionObject transactionObject, final TransactionReceipt transactionReceipt) {

        TransactionDTO transactionDTO = new TransactionDTO();
        BigInteger value = transactionObject.getValue();
        transactionDTO.setTransferAmount(EthUnitUtils.weiToEth(value));
        transactionDTO.setTransactionHash(transactionReceipt.getTransactionHash());
        transactionDTO.setNonce(transactionObject.getNonce());
        transactionDTO.setGasPrice(transactionObject.getGasPrice());
        transactionDTO.setGasLimit(transactionObject.getGas());
        // 交易手续费
        transactionDTO.setTransactionFee(
                EthUnitUtils.weiToEth(transactionReceipt.getGasUsed().multiply(transactionDTO.getGasPrice())));

        transactionDTO.setFromAddress(transactionReceipt.getFrom());
        transactionDTO.setToAddress(transactionReceipt.getTo());
        transactionDTO.setBlockNumber(transactionReceipt.getBlockNumber());

        // The block is fetched again only to read its timestamp, which is in seconds.
        EthBlock.Block block = this.getBlockByNumber(transactionReceipt.getBlockNumber());
        LocalDateTime timestamp = DateUtils.convertSecond(block.getTimestamp().longValue());
        transactionDTO.setTransactionTimestamp(timestamp);
        return transactionDTO;
    }

    /**
     * Emits one DTO per log that passes isTransferLog, so a receipt with no matching log gives an
     * empty list. Gas fields and the fee come from the whole transaction and are repeated on each
     * DTO.
     */
    private List<TransactionDTO> buildContractAddress(
            final EthBlock.TransactionObject transactionObject, final TransactionReceipt transactionReceipt,
            final String contractAddress) {

        List<TransactionDTO> transactionDTOList = Lists.newArrayList();
        // Transfer logs emitted by other contracts in the same receipt are filtered out here by
        // address.
        for (Log ethLog : transactionReceipt.getLogs()) {
            if (!isTransferLog(ethLog, contractAddress)) {
                continue;
            }
            TransactionDTO transactionDTO = new TransactionDTO();
            transactionDTO.setContractAddress(contractAddress);
            transactionDTO.setTransferAmount(getAmount(ethLog, contractAddress));
            transactionDTO.setTransactionHash(transactionReceipt.getTransactionHash());
            transactionDTO.setNonce(transactionObject.getNonce());
            transactionDTO.setGasPrice(transactionObject.getGasPrice());
            transactionDTO.setGasLimit(transactionObject.getGas());
            // 交易手续费
            transactionDTO.setTransactionFee(
                    EthUnitUtils.weiToEth(transactionReceipt.getGasUsed().multiply(transactionDTO.getGasPrice())));

            transactionDTO.setFromAddress(transactionReceipt.getFrom());
            // The recipient is the Transfer log's indexed to (topic 2); the receipt's to is the contract.
            transactionDTO.setToAddress(Numeric.toHexStringWithPrefixZeroPadded(Numeric.toBigInt(ethLog.getTopics().get(2)), 40));
            transactionDTO.setBlockNumber(transactionReceipt.getBlockNumber());

            EthBlock.Block block = this.getBlockByNumber(transactionReceipt.getBlockNumber());
            LocalDateTime timestamp = DateUtils.convertSecond(block.getTimestamp().longValue());
            transactionDTO.setTransactionTimestamp(timestamp);
            transactionDTOList.add(transactionDTO);
        }
        return transactionDTOList;
    }

    /**
     * Requires exactly three topics (signature, from, to), so a Transfer with a third indexed
     * argument, which has four topics, is not counted. Address and topic comparisons ignore case.
     */
    private boolean isTransferLog(final Log ethLog, final String contractAddress) {
        List<String> topics = ethLog.getTopics();
        return contractAddress.equalsIgnoreCase(ethLog.getAddress())
                && topics != null && topics.size() == 3
                && TRANSFER_TOPIC.equalsIgnoreCase(topics.get(0));
    }

    /**
     * The indexed from and to live in the topics, so the data holds only the single non-indexed
     * uint256, which is decoded as the raw amount.
     */
    private BigDecimal getAmount(final Log ethLog, final String contractAddress) {
        Event transferEvent = new Event("Transfer",
                Arrays.asList(
                        new TypeReference<Address>(true) {
                        },
                        new TypeReference<Address>(true) {
                        },
                        new TypeReference<Uint256>() {
                        }
                ));
        List<Type> nonIndexedValues = FunctionReturnDecoder.decode(
                ethLog.getData(), transferEvent.getNonIndexedParameters());
        BigInteger value = (BigInteger) nonIndexedValues.get(0).getValue();
        // Decimals are requested from the contract for every log and then used to scale the raw
        // amount.
        int decimals = this.getTokenDecimals(contractAddress).intValue();
        return this.getDecimalAmount(value, decimals);
    }

    /**
     * Estimates with no call data, so the result prices a plain value transfer at the current gas
     * price; it is gas price times the estimated gas, converted from wei.
     */
    @Override
    public BigDecimal getTransactionFee(final String fromAddress, final String toAddress) {
        BigInteger gasPrice = this.getGasPrice();
        BigInteger gasLimit = this.getEstimateGas(fromAddress, toAddress, null);
        return EthUnitUtils.weiToEth(gasPrice.multiply(gasLimit));
    }

    /**
     * Each failed check throws BusinessException with the same code and message: a missing
     * transaction, a missing or failed receipt, a transaction not sent to the given contract, or
     * no matching Transfer log.
     */
    @Override
    public TransactionDTO getTransactionDTO(final String txId, final String contractAddress) {
        Transaction transaction = this.getTransaction(txId);
        if (transaction == null) {
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("找不到txId的交易信息"));
        }
        TransactionReceipt transactionReceipt = this.getTransactionReceipt(txId);
        if (transactionReceipt == null || !transactionReceipt.isStatusOK()) {
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("找不到txId的交易信息"));
        }
        // 代币交易
        if (StringUtils.isNotBlank(contractAddress)) {
            // 查询币种与传入币种不一致则不处理
            if (!contractAddress.equalsIgnoreCase(transaction.getTo())) {
                throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("找不到txId的交易信息"));
            }
            List<TransactionDTO> transactionDTOList = buildContractAddress(transactionReceipt, contractAddress
                    , transaction.getNonce(), transaction.getGasPrice(), transaction.getGas());
            if (transactionDTOList.isEmpty()) {
                throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("找不到txId的交易信息"));
            }
            // Only the first matching Transfer log is returned when the receipt holds several.
            return transactionDTOList.get(0);
        } else {
            // 主币
            return buildEth(transactionReceipt, transaction.getValue()
                    , transaction.getNonce(), transaction.getGasPrice(), transaction.getGas());
        }
    }


    /**
     * Same output as buildBnb, but nonce, gas price and gas limit come from an
     * eth_getTransactionByHash result instead of a block's transaction object.
     */
    private TransactionDTO buildEth(
            final TransactionReceipt transactionReceipt, final BigInteger value
            , final BigInteger nonce, final BigInteger gasPrice, final BigInteger gas) {

        TransactionDTO transactionDTO = new TransactionDTO();
        transactionDTO.setTransferAmount(EthUnitUtils.weiToEth(value));
        transactionDTO.setTransactionHash(transactionReceipt.getTransactionHash());
        transactionDTO.setNonce(nonce);
        transactionDTO.setGasPrice(gasPrice);
        transactionDTO.setGasLimit(gas);
        // 交易手续费
        transactionDTO.setTransactionFee(
                EthUnitUtils.weiToEth(transactionReceipt.getGasUsed().multiply(transactionDTO.getGasPrice())));

        transactionDTO.setFromAddress(transactionReceipt.getFrom());
        transactionDTO.setToAddress(transactionReceipt.getTo());
        transactionDTO.setBlockNumber(transactionReceipt.getBlockNumber());

        EthBlock.Block block = this.getBlockByNumber(transactionReceipt.getBlockNumber());
        LocalDateTime timestamp = DateUtils.convertSecond(block.getTimestamp().longValue());
        transactionDTO.setTransactionTimestamp(timestamp);
        return transactionDTO;
    }

    /**
     * Counterpart of the first buildContractAddress for callers that hold a Transaction rather
     * than a block transaction object; its filtering and per-log output are the same.
     */
    private List<TransactionDTO> buildContractAddress(
            final TransactionReceipt transactionReceipt, final String contractAddress
            , final BigInteger nonce, final BigInteger gasPrice, final BigInteger gas) {

        List<TransactionDTO> transactionDTOList = Lists.newArrayList();
        for (Log ethLog : transactionReceipt.getLogs()) {
            if (!isTransferLog(ethLog, contractAddress)) {
                continue;
            }
            TransactionDTO transactionDTO = new TransactionDTO();
            transactionDTO.setContractAddress(contractAddress);
            transactionDTO.setTransferAmount(getAmount(ethLog, contractAddress));
            transactionDTO.setTransactionHash(transactionReceipt.getTransactionHash());
            transactionDTO.setNonce(nonce);
            transactionDTO.setGasPrice(gasPrice);
            transactionDTO.setGasLimit(gas);
            // 交易手续费
            transactionDTO.setTransactionFee(
                    EthUnitUtils.weiToEth(transactionReceipt.getGasUsed().multiply(transactionDTO.getGasPrice())));

            transactionDTO.setFromAddress(transactionReceipt.getFrom());
            List<String> topics = ethLog.getTopics();
            // Topic 2 is the indexed recipient, left-padded with zeros to 32 bytes. It is padded
            // back to 40 hex digits, so an address with leading zeros keeps them.
            String hex = topics.get(2);
            BigInteger hexBigInteger = Numeric.toBigInt(hex);
            // For example, a topic ending in 40 digits that start with 00ab converts to a number
            // without those zeros, and padding to 40 restores them, giving 0x00ab followed by the
            // remaining 36 digits.
            transactionDTO.setToAddress(Numeric.toHexStringWithPrefixZeroPadded(hexBigInteger, 40));
            transactionDTO.setBlockNumber(transactionReceipt.getBlockNumber());

            // Like the other builders, this fetches the block once per log to obtain the
            // timestamp, so several logs in one receipt fetch the same block repeatedly.
            EthBlock.Block block = this.getBlockByNumber(transactionReceipt.getBlockNumber());
            LocalDateTime timestamp = DateUtils.convertSecond(block.getTimestamp().longValue());
            transactionDTO.setTransactionTimestamp(timestamp);
            transactionDTOList.add(transactionDTO);
        }
        return transactionDTOList;
    }

}
