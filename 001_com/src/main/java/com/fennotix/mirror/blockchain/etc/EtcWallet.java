/*
 * Wraps a JSON-RPC node behind IEtcWallet. Balance queries, signed native and token transfers,
 * gas, nonce and token metadata lookups are delegated to Web3jUtils over one lazily built Web3j
 * client, and chainId is passed into each transfer call. The builder supplies rpcUrl, okHttpClient
 * and chainId, and optionally a ready Web3j. getTransactionByBlockNumber walks a block's
 * transactions, fetches each receipt, drops failed ones and applies the sender and recipient
 * filters. It then emits one TransactionDTO per native transfer, or one per matching Transfer log
 * for token transfer calls. getProdGasPrice asks an external gas oracle over HTTP instead of the
 * node.
 */
package com.fennotix.mirror.blockchain.etc;

import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.http.HttpUtil;

import com.google.common.collect.Lists;
import com.fennotix.mirror.basic.common.code.CommonStatusCode;
import com.fennotix.mirror.basic.common.json.JSON;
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
import java.util.Map;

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
import org.web3j.utils.Convert;
import org.web3j.utils.Numeric;

@Getter
@Builder
public class EtcWallet implements IEtcWallet{

    private static final Logger log = LoggerFactory.getLogger(EtcWallet.class);

    /**
     * Function selector in the same form as call input data. sha3String yields "0x" plus 64 hex
     * digits, and the first 10 characters are "0x" plus the 4-byte selector, which is matched
     * case-insensitively against the start of each input.
     */
    private static final String TRANSFER_METHOD_ID = org.web3j.crypto.Hash.sha3String("transfer(address,uint256)").substring(0, 10);

    /**
     * Hex hash of the Transfer event signature. A Transfer log carries it as topic 0, which
     * isTransferLog compares ignoring case.
     */
    private static final String TRANSFER_EVENT_TOPIC = EventEncoder.buildEventSignature("Transfer(address,address,uint256)");

    public OkHttpClient okHttpClient;

    /**
     * Node endpoint. web3j() reads it only when no client was given to the builder.
     */
    private String rpcUrl;

    /**
     * Chain id handed to every Web3jUtils transfer call made by this wallet.
     */
    private Long chainId;

    private String contractAddressUsdt;

    private Web3j web3j;

    /**
     * Builds the client from rpcUrl and okHttpClient on the first call and caches it in the field;
     * a Web3j given to the builder is used as is. Call this rather than the Lombok getter, which
     * returns the field without building it and so can return null.
     */
    public Web3j web3j() {
        if (web3j == null) {
            web3j = Web3j.build(new HttpService(rpcUrl, okHttpClient));

        }
        return web3j;
    }

    /**
     * get Balance
     *
     * @param address
     * @return
     */
    @Override
    public BigDecimal getBalance(String address, String contractAddress) {
        // A blank contract address (null, empty or only whitespace) selects the native-coin
        // balance. Any other value is treated as a token contract.
        if (StringUtils.isBlank(contractAddress)) {
            return Web3jUtils.getBalance(web3j(), address);
        } else {
            return Web3jUtils.getTokenBalance(web3j(), address, contractAddress);
        }

    }

    /**
     * get Balance
     *
     * @param address
     * @return
     */
    @Override
    public BigDecimal getBalance(String address) {
        return Web3jUtils.getBalance(web3j(), address);
    }

    /**
     * get Token Balance
     *
     * @param address
     * @return
     */
    @Override
    public BigDecimal getTokenBalance(String address, String contractAddress) {
        return Web3jUtils.getTokenBalance(web3j(), address, contractAddress);
    }

    /**
     * @param fromAddress  address from address
     * @param toAddress    Address to address
     * @param privateKey   address private key
     * @param amount       transfer amount
     * @return
     */
    @Override
    public TransactionDTO transferEtc(final String fromAddress, final String toAddress, final String privateKey,
                                      final BigDecimal amount) {
        // Signing and sending happen in Web3jUtils with this wallet's chainId, and the returned
        // DTO comes from there unchanged.
        return Web3jUtils.transfer(web3j(), fromAddress, toAddress, privateKey, amount, chainId, true);
    }


    /**
     * @param fromAddress  address from address
     * @param toAddress    Address to address
     * @param privateKey   address private key
     * @param amount       transfer amount
     * @return
     */
    @Override
    public TransactionDTO transferEtcWithFee(final String fromAddress, final String toAddress, final String privateKey,
                                             final BigDecimal amount) {
        return Web3jUtils.transferWithFee(web3j(), fromAddress, toAddress, privateKey, amount, chainId);
    }

    /**
     * @param fromAddress  address from address
     * @param toAddress    Address to address
     * @param privateKey   address private key
     * @param amount       transfer amount
     * @return
     */
    @Override
    public TransactionDTO transferEtcSpecifyGasPriceRate(final String fromAddress, final String toAddress, final String privateKey,
                                                         final BigDecimal amount, final BigDecimal gasPriceRate) {
        return Web3jUtils.transferSpecifyGasPriceRate(web3j(), fromAddress, toAddress, privateKey, amount, gasPriceRate, chainId);
    }

    /**
     * Transfer etc arbitrary nonce
     *
     * @param fromAddress address from address
     * @param toAddress   address to address
     * @param privateKey  address private key
     * @param amount      transfer amount
     * @param nonce       nonce
     * @return str
     */
    @Override
    public TransactionDTO transferEtcByNonce(final String fromAddress, final String toAddress, final String privateKey,
                                             final BigDecimal amount, final BigInteger nonce, final BigInteger gasLimit,
                                             final BigInteger gasPrice) {
        // Lets the caller fix the nonce, gas limit and gas price, instead of leaving them for
        // Web3jUtils to choose.
        return Web3jUtils.transferByNonce(web3j(), fromAddress, toAddress, privateKey, amount, nonce,
                gasLimit, gasPrice, chainId);
    }

    @Override
    public TransactionDTO transferToken(final String fromAddress, final String toAddress, final String privateKey,
                                        final String contractAddress, final BigDecimal amount) {
        return Web3jUtils.transferToken(web3j(), fromAddress, toAddress, privateKey, contractAddress, amount, chainId, true);
    }

    @Override
    public TransactionDTO transferTokenSpecifyGasPriceRate(final String fromAddress, final String toAddress,
                                                           final String privateKey, final String contractAddress,
                                                           final BigDecimal amount, final BigDecimal gasPriceRate) {
        return Web3jUtils.transferTokenSpecifyGasPriceRate(web3j(), fromAddress, toAddress, privateKey, contractAddress, amount, gasPriceRate, chainId);
    }

    @Override
    public TransactionDTO transferTokenByNonce(final String fromAddress, final String toAddress, final String privateKey,
                                               final String contractAddress, final BigDecimal amount,
                                               final BigInteger nonce,
                                               final BigInteger gasLimit, final BigInteger gasPrice) {
        return Web3jUtils.transferTokenByNonce(web3j(), fromAddress, toAddress, privateKey, contractAddress,
                amount, nonce, gasLimit, gasPrice, chainId);
    }

    @Override
    public TransactionDTO transfer(final String fromAddress, final String toAddress, final String privateKey,
                                   final String contractAddress, final BigDecimal amount) {
        // Follows the same blank-means-native rule as getBalance: a blank contract sends the
        // native coin, otherwise a token transfer is made on that contract.
        if (StringUtils.isBlank(contractAddress)) {
            return Web3jUtils.transfer(web3j(), fromAddress, toAddress, privateKey, amount, chainId, true);
        } else {
            return Web3jUtils.transferToken(web3j(), fromAddress, toAddress, privateKey, contractAddress, amount, chainId, true);
        }
    }

    /**
     * block chain height
     *
     * @return block chain height
     */
    @Override
    public BigInteger getBlockNumber() {
        return Web3jUtils.getBlockNumber(web3j());
    }

    /**
     * Query the nonce of the address
     *
     * @param address address
     * @return nonce
     */
    @Override
    public BigInteger getNonce(final String address) {
        return Web3jUtils.getNonce(web3j(), address);
    }

    /**
     * Query block information
     *
     * @param blockNumber block height
     * @return str
     */
    @Override
    public EthBlock.Block getBlockByNumber(final BigInteger blockNumber) {
        return Web3jUtils.getBlockByNumber(web3j(), blockNumber);
    }

    /**
     * getGasPrice
     *
     * @return wei
     */
    @Override
    public BigInteger getGasPrice() {
        return Web3jUtils.getGasPrice(web3j());
    }

    /**
     * Fast gas price from the Etherscan gas oracle
     *
     * @return wei
     */
    @Override
    public BigInteger getProdGasPrice() {
        // Reads result.FastGasPrice from the oracle's JSON body as gwei and converts it to wei.
        // For example, "30" becomes 30,000,000,000 wei.
        try {
            HttpRequest httpRequest = HttpUtil.createGet("https://api.etherscan.io/api?module=gastracker&action=gasoracle&apikey=YOUR_ETHERSCAN_API_KEY");
            HttpResponse httpResponse = httpRequest.execute();
            String body = httpResponse.body();
            Map<String, Object> map = JSON.fromJSON(body, Map.class);
            Map<String, Object> result = (Map<String, Object>) map.get("result");
            return Convert.toWei(String.valueOf(result.get("FastGasPrice")), Convert.Unit.GWEI).toBigInteger();
        } catch (Exception e) {
            // Any failure, including a network error, unexpected JSON, or a missing or non-numeric
            // price, is logged and rethrown as a BusinessException with the BLOCKCHAIN_CALL_FAILED
            // code.
            log.error("error", e);
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("网络异常，请刷新重试"));
        }
    }

    /**
     * Estimated estimate gas cost
     *
     * @param fromAddress address from address
     * @param toAddress   address to address
     * @param data        bytecode
     * @return estimateGas
     */
    @Override
    public BigInteger getEstimateGas(final String fromAddress, final String toAddress,
                                     final String data) {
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

    /**
     * get Token Symbol
     *
     * @param contractAddress
     * @return
     */
    @Override
    public String getTokenSymbol(final String contractAddress) {
        return Web3jUtils.getTokenSymbol(web3j(), contractAddress);
    }

    /**
     * get Token Decimals
     *
     * @param contractAddress
     * @return
     */
    @Override
    public BigInteger getTokenDecimals(final String contractAddress) {
        return Web3jUtils.getTokenDecimals(web3j(), contractAddress);
    }

    /**
     * get Token Total Supply
     *
     * @param contractAddress
     * @return
     */
    @Override
    public BigDecimal getTokenTotalSupply(final String contractAddress) {
        return Web3jUtils.getTokenTotalSupply(web3j(), contractAddress);
    }

    @Override
    public Object getAllowanceAmount(final String fromAddress, final String toAddress, final String contractAddress) {
        return Web3jUtils.getAllowanceAmount(web3j(), fromAddress, toAddress, contractAddress);
    }

    /**
     * @param balance  原始数据
     * @param decimals 精度
     * @return
     */
    @Override
    public BigDecimal getDecimalAmount(final BigInteger balance, final int decimals) {
        return Web3jUtils.getDecimalAmount(balance, decimals);
    }

    /**
     * @param blockNumber        区块高度
     * @param contractAddress    合约地址
     * @param listenerFromAddress 监听地址
     * @return
     */
    @Override
    public List<TransactionDTO> getTransactionByBlockNumber(final BigInteger blockNumber, final String contractAddress,
                                                            final List<String> listenerFromAddress,
                                                            final List<String> listenerToAddress) {
        // A block with no transactions gives an empty list. Otherwise each transaction costs one
        // receipt RPC, and each emitted DTO costs a further block fetch for its timestamp.
        List<TransactionDTO> transactionDTOList = Lists.newArrayList();
        EthBlock.Block block = getBlockByNumber(blockNumber);
        List<EthBlock.TransactionResult> list = block.getTransactions();
        if (CollectionUtils.isEmpty(list)) {
            return transactionDTOList;
        }
        for (EthBlock.TransactionResult result : list) {
            // The cast assumes the block was fetched with full transaction objects. A block
            // holding only hashes would fail here.
            EthBlock.TransactionObject transactionObject = ((EthBlock.TransactionObject) result.get());
            if (transactionObject == null) {
                continue;
            }
            String txHash = transactionObject.getHash();
            TransactionReceipt transactionReceipt = this.getTransactionReceipt(txHash);
            if (transactionReceipt == null) {
                log.info("tx_hash not found transactionObject.{}", txHash);
                continue;
            }
            // Transactions whose receipt status is not OK are skipped, so no DTO is produced for a
            // reverted call.
            if (!transactionReceipt.isStatusOK()) {
                continue;
            }
            String from = transactionReceipt.getFrom();
            // 指定监听地址
            if (!CollectionUtils.isEmpty(listenerFromAddress)) {
                // A null or empty filter list accepts every sender. Otherwise List.contains
                // compares strings exactly, so entries must match the receipt address letter for
                // letter, including case.
                if (!listenerFromAddress.contains(from)) {
                    continue;
                }
            }

            // With a contract given, only transactions sent directly to that contract whose input
            // starts with the transfer selector are kept. Token moves made by another contract
            // calling this one do not pass this check.
            if (StringUtils.isNotBlank(contractAddress)) {
                // Like the log check, this comparison against the transaction's target ignores case.
                if (!contractAddress.equalsIgnoreCase(transactionObject.getTo())) {
                    continue;
                }
                String input = transactionObject.getInput();
                // Input layout is "0x", then 8 selector digits, then a 64-digit word holding the
                // recipient left-padded with 24 zeros. The input must therefore have at least 74
                // characters so that substring(34, 74) can take the final 40 address digits. The
                // amount word is not required here because the amount is read from the logs
                // instead.
                if (input == null || input.length() < 74
                        || !input.regionMatches(true, 0, TRANSFER_METHOD_ID, 0, TRANSFER_METHOD_ID.length())) {
                    continue;
                }
                // recipient address taken from the call input data
                String to = "0x" + input.substring(34, 74);
                // 指定监听地址
                if (!CollectionUtils.isEmpty(listenerToAddress)) {
                    // Uses the same exact-string rule as the sender filter, applied to the
                    // recipient as spelled in the input data.
                    if (!listenerToAddress.contains(to)) {
                        continue;
                    }
                }
                // One transaction can emit several matching Transfer logs, so a list is added
                // rather than a single DTO.
                transactionDTOList.addAll(buildContractAddress(transactionObject, transactionReceipt, contractAddress));
            } else {
                // In the native branch, every successful transaction that passes the filters
                // yields one DTO, including contract calls with zero value. A contract creation
                // has a null to, which never matches a filter of non-null addresses.
                String to = transactionReceipt.getTo();
                // 指定监听地址
                if (!CollectionUtils.isEmpty(listenerToAddress)) {
                    if (!listenerToAddress.contains(to)) {
                        continue;
                    }
                }
                transactionDTOList.add(buildBnb(transactionObject, transactionReceipt));
            }
        }
        return transactionDTOList;
    }


    /**
     * Builds one DTO for a native transfer. The amount is the transaction value in wei passed
     * through weiToEth. The fee is gasUsed times gasPrice; for example, 21,000 gas at
     * 20,000,000,000 wei is 420,000,000,000,000 wei before conversion. The timestamp comes from a
     * fresh block fetch, read as Unix seconds.
     */
    private TransactionDTO buildBnb(EthBlock.TransactionObject transactionObject, TransactionReceipt transactionReceipt) {
        TransactionDTO transactionDTO = new TransactionDTO();
        BigInteger value = transactionObject.getValue();
        transactionDTO.setTransferAmount(EthUnitUtils.weiToEth(value));
        transactionDTO.setTransactionHash(transactionReceipt.getTransactionHash());
        transactionDTO.setNonce(transactionObject.getNonce());
        transactionDTO.setGasPrice(transactionObject.getGasPrice());
        transactionDTO.setGasLimit(transactionObject.getGas());
        transactionDTO.setTransactionFee(EthUnitUtils.weiToEth(transactionReceipt.getGasUsed().multiply(transactionDTO.getGasPrice())));
        transactionDTO.setFromAddress(transactionReceipt.getFrom());
        transactionDTO.setToAddress(transactionReceipt.getTo());
        transactionDTO.setBlockNumber(transactionReceipt.getBlockNumber());
        EthBlock.Block block = this.getBlockByNumber(transactionReceipt.getBlockNumber());
        LocalDateTime timestamp = DateUtils.convertSecond(block.getTimestamp().longValue());
        transactionDTO.setTransactionTimestamp(timestamp);
        return transactionDTO;
    }

    /**
     * Emits one DTO per log that isTransferLog accepts; other events and logs from other contracts
     * in the same receipt are skipped. The from address is the transaction sender taken from the
     * receipt, not the indexed from held in topic 1.
     */
    private List<TransactionDTO> buildContractAddress(EthBlock.TransactionObject transactionObject, TransactionReceipt transactionReceipt, String contractAddress) {
        List<TransactionDTO> transactionDTOList = Lists.newArrayList();
        List<Log> logs = transactionReceipt.getLogs();
        for (Log ethLog : logs) {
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
            transactionDTO.setTransactionFee(EthUnitUtils.weiToEth(transactionReceipt.getGasUsed().multiply(transactionDTO.getGasPrice())));
            transactionDTO.setFromAddress(transactionReceipt.getFrom());
            // The recipient is the Transfer log's indexed to (topic 2); the receipt's to is the contract.
            transactionDTO.setToAddress(Numeric.toHexStringWithPrefixZeroPadded(Numeric.toBigInt(ethLog.getTopics().get(2)), 40));
            transactionDTO.setBlockNumber(transactionReceipt.getBlockNumber());
            // The block is fetched again for each log only to read its timestamp.
            EthBlock.Block block = this.getBlockByNumber(transactionReceipt.getBlockNumber());
            LocalDateTime timestamp = DateUtils.convertSecond(block.getTimestamp().longValue());
            transactionDTO.setTransactionTimestamp(timestamp);
            transactionDTOList.add(transactionDTO);
        }
        return transactionDTOList;
    }

    /**
     * Accepts a log only if the given contract emitted it (compared ignoring case) and its first
     * topic equals the Transfer signature hash. The null and empty checks run first, so get(0) is
     * never reached on an empty list.
     */
    private boolean isTransferLog(Log ethLog, String contractAddress) {
        List<String> topics = ethLog.getTopics();
        return contractAddress.equalsIgnoreCase(ethLog.getAddress())
                && topics != null && !topics.isEmpty()
                && TRANSFER_EVENT_TOPIC.equalsIgnoreCase(topics.get(0));
    }

    private BigDecimal getAmount(Log ethLog, String contractAddress) {
        // Describes Transfer as two indexed addresses and one non-indexed uint256. Indexed values
        // live in topics, so the log data holds only the amount, and decoding the non-indexed
        // parameters yields a one-element list.
        Event TRANSFER_EVENT = new Event("Transfer",
                Arrays.asList(new TypeReference<Address>(true) {
                }, new TypeReference<Address>(true) {
                }, new TypeReference<Uint256>() {
                }));
        List<Type> nonIndexedValues = FunctionReturnDecoder.decode(ethLog.getData(), TRANSFER_EVENT.getNonIndexedParameters());
        BigInteger value = (BigInteger) nonIndexedValues.get(0).getValue();
        // Decimals are read from the contract on every call, one RPC per log. The raw integer
        // amount and those decimals are then handed to getDecimalAmount.
        int decimals = this.getTokenDecimals(contractAddress).intValue();
        return this.getDecimalAmount(value, decimals);
    }

    @Override
    public BigDecimal getTransactionFee(String fromAddress, String toAddress) {
        // Gas is estimated between the two addresses with null call data. The fee in wei is
        // gasPrice times that estimate, for example 21,000 × 20,000,000,000 = 420,000,000,000,000
        // wei, and the result is then converted by weiToEth.
        BigInteger gasPrice = getGasPrice();
        BigInteger gasLimit = getEstimateGas(fromAddress, toAddress, null);
        return EthUnitUtils.weiToEth(gasPrice.multiply(gasLimit));
    }
}
