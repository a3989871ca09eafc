/*
 * Gives access to an Ethereum-compatible chain: balance, transfer and lookup calls, plus a block
 * scanner that turns on-chain transfers into TransactionDTO records. Every RPC goes through one
 * Web3j client, built lazily from rpcUrl and okHttpClient, and chainId is handed to each transfer
 * helper. A blank contract address selects the native-coin path and a non-blank one the token
 * path, in balances, transfers and scans alike. Scanning fetches a block, then a receipt per
 * transaction, drops reverted ones, applies sender, contract and recipient filters, and builds
 * DTOs; each DTO build fetches the block again for its timestamp. The fast gas price comes from
 * the Etherscan gas oracle over plain HTTP rather than from the node.
 */
package com.fennotix.mirror.blockchain.eth;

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
import org.web3j.abi.datatypes.generated.Uint256;
import org.web3j.protocol.Web3j;
import org.web3j.protocol.core.methods.response.EthBlock;
import org.web3j.protocol.core.methods.response.Transaction;
import org.web3j.protocol.core.methods.response.TransactionReceipt;
import org.web3j.protocol.http.HttpService;
import org.web3j.utils.Convert;
import org.web3j.utils.Numeric;

@Builder
@Getter
public class EthWallet implements IEthWallet {
    private static final Logger log = LoggerFactory.getLogger(EthWallet.class);

    /**
     * Hex Keccak-256 hash of the standard token Transfer event signature; a log counts as a
     * Transfer only when its first topic equals this, compared ignoring case.
     */
    private static final String TRANSFER_EVENT_TOPIC = EventEncoder.buildEventSignature("Transfer(address,address,uint256)");

    /**
     * Selector of transfer(address,uint256), which token transfer call data starts with.
     */
    private static final String TRANSFER_METHOD_ID = "0xa9059cbb";

    /**
     * Shared HTTP client handed to the Web3j HttpService, so its timeouts and connection pool
     * apply to every RPC call made here.
     */
    public OkHttpClient okHttpClient;
    /**
     * Node endpoint read only when web3j() first builds the client; changing it afterwards has no
     * effect on the cached client.
     */
    private String rpcUrl;

    /**
     * 链ID
     */
    private Long chainId;

    /**
     * usdt
     */
    private String contractAddressUsdt;

    /**
     * Cached client; it may also be supplied through the builder, in which case rpcUrl and
     * okHttpClient are not used to build one.
     */
    private Web3j web3j;

    /**
     * Builds the client on first use and returns the same instance after that; every chain method
     * here calls this instead of reading the field, so a builder without a client still works.
     */
    public Web3j web3j() {
        if (web3j == null) {
            web3j = Web3j.build(new HttpService(rpcUrl, okHttpClient));
        }
        return web3j;
    }

    @Override
    public BigDecimal getBalance(String address, String contractAddress) {
        // Blank covers null, empty and whitespace-only, all of which mean the native coin.
        if (StringUtils.isBlank(contractAddress)) {
            return Web3jUtils.getBalance(web3j(), address);
        } else {
            return Web3jUtils.getTokenBalance(web3j(), address, contractAddress);
        }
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
    public TransactionDTO transferEth(String fromAddress, String toAddress, String privateKey, BigDecimal amount, boolean decode) {
        return Web3jUtils.transfer(web3j(), fromAddress, toAddress, privateKey, amount, chainId, decode);
    }

    @Override
    public TransactionDTO transferEthWithFee(String fromAddress, String toAddress, String privateKey, BigDecimal amount) {
        return Web3jUtils.transferWithFee(web3j(), fromAddress, toAddress, privateKey, amount, chainId);
    }

    @Override
    public TransactionDTO transferEthSpecifyGasPriceRate(String fromAddress, String toAddress, String privateKey, BigDecimal amount, BigDecimal gasPriceRate) {
        return Web3jUtils.transferSpecifyGasPriceRate(web3j(), fromAddress, toAddress, privateKey, amount, gasPriceRate, chainId);
    }

    @Override
    public TransactionDTO transferEthByNonce(String fromAddress, String toAddress, String privateKey, BigDecimal amount, BigInteger nonce, BigInteger gasLimit, BigInteger gasPrice) {
        return Web3jUtils.transferByNonce(web3j(), fromAddress, toAddress, privateKey, amount, nonce, gasLimit, gasPrice, chainId);
    }

    @Override
    public TransactionDTO transferToken(String fromAddress, String toAddress, String privateKey, String contractAddress, BigDecimal amount, boolean decode) {
        return Web3jUtils.transferToken(web3j(), fromAddress, toAddress, privateKey, contractAddress, amount, chainId, decode);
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
    public TransactionDTO transfer(String fromAddress, String toAddress, String privateKey, String contractAddress, BigDecimal amount, boolean decode) {
        // Same dispatch rule as getBalance: blank means native coin, anything else is treated as a
        // token contract address.
        if (StringUtils.isBlank(contractAddress)) {
            return transferEth(fromAddress, toAddress, privateKey, amount, decode);
        } else {
            return transferToken(fromAddress, toAddress, privateKey, contractAddress, amount, decode);
        }
    }


    @Override
    public TransactionDTO transferSpecifyGasPriceRate(String fromAddress, String toAddress, String privateKey, String contractAddress, BigDecimal amount, BigDecimal gasPriceRate) {
        // Calls Web3jUtils directly rather than through the instance transfer methods; the outcome
        // matches transferEthSpecifyGasPriceRate or transferTokenSpecifyGasPriceRate.
        if (StringUtils.isBlank(contractAddress)) {
            return Web3jUtils.transferSpecifyGasPriceRate(web3j(), fromAddress, toAddress, privateKey, amount, gasPriceRate, chainId);
        } else {
            return Web3jUtils.transferTokenSpecifyGasPriceRate(web3j(), fromAddress, toAddress, privateKey, contractAddress, amount, gasPriceRate, chainId);
        }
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
//        这里使用到 etherscan 的 API 进行获取
        try {
            // Queries the Etherscan gas oracle rather than the configured node, so this needs
            // outbound internet access regardless of rpcUrl.
            HttpRequest httpRequest = HttpUtil.createGet("https://api.etherscan.io/api?module=gastracker&action=gasoracle&apikey=YOUR_ETHERSCAN_API_KEY");
            HttpResponse httpResponse = httpRequest.execute();
            String body = httpResponse.body();
            // The body is expected to hold a "result" object; if it is absent, the null map fails
            // in the lookup below and the catch turns that into a BusinessException.
            Map<String, Object> map = JSON.fromJSON(body, Map.class);
            Map<String, Object> result = (Map<String, Object>) map.get("result");

            // FastGasPrice is in gwei and converted to wei, e.g. "20" becomes 20,000,000,000 and
            // "12.5" becomes 12,500,000,000; any fraction below one wei is dropped by
            // toBigInteger. A missing field becomes the string "null", fails to parse and lands in
            // the catch.
            return Convert.toWei(String.valueOf(result.get("FastGasPrice")), Convert.Unit.GWEI).toBigInteger();
        } catch (Exception e) {
            // Every failure, whether network, JSON, cast or number format, is logged with its
            // stack and rethrown as the same user-facing business error, so callers cannot tell
            // the causes apart.
            log.error("error", e);
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("网络异常，请刷新重试"));
        }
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
        // Short-circuits the known USDT contract to 6 decimals without an RPC call; equals is
        // case-sensitive, so the same address in different letter case falls through to the
        // on-chain lookup.
        if (Web3jUtils.ERC20_USDT.equals(contractAddress)) {
            return new BigInteger("6");
        }
        return Web3jUtils.getTokenDecimals(web3j(), contractAddress);
    }

    @Override
    public BigDecimal getTokenTotalSupply(String contractAddress) {
        return Web3jUtils.getTokenTotalSupply(web3j(), contractAddress);
    }

    @Override
    public Object getAllowanceAmount(String fromAddress, String toAddress, String contractAddress) {
        return Web3jUtils.getAllowanceAmount(web3j(), fromAddress, toAddress, contractAddress);
    }

    @Override
    public BigDecimal getDecimalAmount(BigInteger balance, int decimals) {
        return Web3jUtils.getDecimalAmount(balance, decimals);
    }

    @Override
    public List<TransactionDTO> getTransactionByBlockNumber(BigInteger blockNumber, String contractAddress, List<String> listenerFromAddress, List<String> listenerToAddress) {
        // Results follow the block's transaction order; one token transaction emitting several
        // matching Transfer logs contributes several entries.
        List<TransactionDTO> transactionDTOList = Lists.newArrayList();
        EthBlock.Block block = this.getBlockByNumber(blockNumber);
        // The cast below assumes the block was fetched with full transaction objects; a block
        // holding only hashes would throw ClassCastException.
        List<EthBlock.TransactionResult> list = block.getTransactions();
        // An empty block returns the empty list rather than null.
        if (CollectionUtils.isEmpty(list)) {
            return transactionDTOList;
        }
        for (EthBlock.TransactionResult result : list) {
            EthBlock.TransactionObject transactionObject = (EthBlock.TransactionObject) result.get();
            if (transactionObject == null) {
                continue;
            }
            String txHash = transactionObject.getHash();
            // One receipt request per transaction, made before any address filter, so scanning a
            // full block costs one RPC call per transaction plus block fetches per match.
            TransactionReceipt transactionReceipt = this.getTransactionReceipt(txHash);
            if (transactionReceipt == null) {
                log.info("tx_hash not found transactionObject.{}", txHash);
                continue;
            }
            // a reverted transaction moved nothing
            if (!transactionReceipt.isStatusOK()) {
                continue;
            }
            // The sender comes from the receipt; here and for recipients, list membership is an
            // exact string match, so listener addresses must use the same letter case the node
            // returns.
            String from = transactionReceipt.getFrom();

            // 过滤关注用户转出的订单
            if (!CollectionUtils.isEmpty(listenerFromAddress)) {
                // A null or empty sender list disables this filter.
                if (!listenerFromAddress.contains(from)) {
                    continue;
                }
            }
            // Token path: only transactions sent directly to the contract count, so transfers made
            // inside another contract's call are not reported.
            if (StringUtils.isNotBlank(contractAddress)) {
                if (!contractAddress.equalsIgnoreCase(transactionObject.getTo())) {
                    continue;
                }
                String input = transactionObject.getInput();
                // only transfer calls, whose first argument is the recipient
                if (input == null || input.length() < 74 || !StringUtils.startsWithIgnoreCase(input, TRANSFER_METHOD_ID)) {
                    continue;
                }
                // 从 transfer 调用数据中取出收款地址（跳过方法选择器和左侧补零）
                String to = "0x" + input.substring(34, 74);

                // 过滤关注用户转入的订单
                if (!CollectionUtils.isEmpty(listenerToAddress)) {
                    // The recipient tested here comes from the call data, while the DTO's
                    // toAddress is taken later from the log's topic.
                    if (!listenerToAddress.contains(to)) {
                        continue;
                    }
                }

                // Nonce, gas price and gas limit come from the transaction object because the
                // receipt does not carry them.
                transactionDTOList.addAll(this.buildContractAddress(transactionReceipt, contractAddress, transactionObject.getNonce(), transactionObject.getGasPrice(), transactionObject.getGas()));
            } else {
                // Native path: every successful transaction passing the address filters is
                // reported, including contract calls whose value is zero.
                String to = transactionReceipt.getTo();

                // 过滤关注用户转入的订单
                if (!CollectionUtils.isEmpty(listenerToAddress)) {
                    if (!listenerToAddress.contains(to)) {
                        continue;
                    }
                }
                // value is the transaction's amount in wei, converted inside buildEth.
                transactionDTOList.add(this.buildEth(transactionReceipt, transactionObject.getValue(), transactionObject.getNonce(), transactionObject.getGasPrice(), transactionObject.getGas()));
            }
        }
        return transactionDTOList;
    }

    @Override
    public TransactionDTO getTransactionDTO(String txId, String contractAddress) {
        // A null transaction or a null receipt both end in the same BusinessException.
        org.web3j.protocol.core.methods.response.Transaction transaction = this.getTransaction(txId);
        if (transaction == null) {
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("找不到txId的交易信息"));
        }
        TransactionReceipt transactionReceipt = this.getTransactionReceipt(txId);
        if (transactionReceipt == null) {
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("找不到txId的交易信息"));
        }

        // For token lookups the transaction must target the contract and emit at least one
        // matching Transfer log; only the first such transfer is returned and any others are
        // dropped.
        if (StringUtils.isNotBlank(contractAddress)) {
            if (!contractAddress.equalsIgnoreCase(transaction.getTo())) {
                throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("找不到txId的交易信息"));
            }
            List<TransactionDTO> transferList = this.buildContractAddress(transactionReceipt, contractAddress, transaction.getNonce(), transaction.getGasPrice(), transaction.getGas());
            if (transferList.isEmpty()) {
                throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("找不到txId的交易信息"));
            }
            return transferList.get(0);
        }
        // Blank contract: the DTO is built as a native transfer from the transaction's value.
        return this.buildEth(transactionReceipt, transaction.getValue(), transaction.getNonce(), transaction.getGasPrice(), transaction.getGas());
    }

    private TransactionDTO buildEth(TransactionReceipt transactionReceipt, BigInteger value, BigInteger nonce, BigInteger gasPrice, BigInteger gas) {
        TransactionDTO transactionDTO = new TransactionDTO();
        transactionDTO.setTransferAmount(EthUnitUtils.weiToEth(value));
        transactionDTO.setTransactionHash(transactionReceipt.getTransactionHash());

        transactionDTO.setNonce(nonce);
        transactionDTO.setGasPrice(gasPrice);
        transactionDTO.setGasLimit(gas);
        // Fee is gasUsed from the receipt times the gas price, in wei, passed to weiToEth; e.g.
        // 21,000 gas at 20,000,000,000 wei gives 420,000,000,000,000 wei.
        transactionDTO.setTransactionFee(EthUnitUtils.weiToEth(transactionReceipt.getGasUsed().multiply(transactionDTO.getGasPrice())));
        transactionDTO.setFromAddress(transactionReceipt.getFrom());
        transactionDTO.setToAddress(transactionReceipt.getTo());
        transactionDTO.setBlockNumber(transactionReceipt.getBlockNumber());

        // Extra block request just for the timestamp, which the receipt lacks; the block timestamp
        // is in seconds.
        EthBlock.Block block = this.getBlockByNumber(transactionReceipt.getBlockNumber());
        // 将秒的时间戳转成 LocalDateTime
        LocalDateTime timestamp = DateUtils.convertSecond(block.getTimestamp().longValue());
        transactionDTO.setTransactionTimestamp(timestamp);
        return transactionDTO;
    }

    /**
     * Produces one DTO per Transfer log of the given contract in the receipt, each carrying the
     * whole transaction's fee and the transaction sender as fromAddress; logs of other contracts
     * or events are skipped, and a receipt with none yields an empty list.
     */
    private List<TransactionDTO> buildContractAddress(TransactionReceipt transactionReceipt, String contractAddress, BigInteger nonce, BigInteger gasPrice, BigInteger gas) {
        List<TransactionDTO> transactionDTOList = Lists.newArrayList();
        for (org.web3j.protocol.core.methods.response.Log ethLog : transactionReceipt.getLogs()) {
            if (!this.isTransferLog(ethLog, contractAddress)) {
                continue;
            }
            TransactionDTO transactionDTO = new TransactionDTO();
            transactionDTO.setContractAddress(contractAddress);
            // Amount is decoded from the log data and scaled by the token's decimals, which may
            // cost another RPC per log.
            transactionDTO.setTransferAmount(this.getAmount(ethLog, contractAddress));

            transactionDTO.setTransactionHash(transactionReceipt.getTransactionHash());
            transactionDTO.setNonce(nonce);
            transactionDTO.setGasPrice(gasPrice);
            transactionDTO.setGasLimit(gas);
            transactionDTO.setTransactionFee(EthUnitUtils.weiToEth(transactionReceipt.getGasUsed().multiply(transactionDTO.getGasPrice())));
            transactionDTO.setFromAddress(transactionReceipt.getFrom());
            List<String> topics = ethLog.getTopics();
            // Index 2 is the indexed recipient; isTransferLog already guaranteed at least three
            // topics.
            String hex = topics.get(2);

            BigInteger hexBigInteger = Numeric.toBigInt(hex);
            // Rebuilds a 0x-prefixed 40-hex-digit address from the 32-byte topic by dropping its
            // zero padding while keeping any leading zeros of the address itself.
            transactionDTO.setToAddress(Numeric.toHexStringWithPrefixZeroPadded(hexBigInteger, 40));

            transactionDTO.setBlockNumber(transactionReceipt.getBlockNumber());

            // The same block is fetched again for every log, even when several logs share one
            // receipt.
            EthBlock.Block block = this.getBlockByNumber(transactionReceipt.getBlockNumber());
            // 将秒的时间戳转成 LocalDateTime
            LocalDateTime timestamp = DateUtils.convertSecond(block.getTimestamp().longValue());
            transactionDTO.setTransactionTimestamp(timestamp);
            transactionDTOList.add(transactionDTO);
        }
        return transactionDTOList;
    }

    /**
     * Matches on the emitting contract (ignoring case), at least three topics, and the Transfer
     * signature in topic 0; an event named Transfer with different parameter types hashes
     * differently and fails.
     */
    private boolean isTransferLog(org.web3j.protocol.core.methods.response.Log ethLog, String contractAddress) {
        List<String> topics = ethLog.getTopics();
        return contractAddress.equalsIgnoreCase(ethLog.getAddress())
                && topics != null && topics.size() >= 3
                && TRANSFER_EVENT_TOPIC.equalsIgnoreCase(topics.get(0));
    }

    private BigDecimal getAmount(org.web3j.protocol.core.methods.response.Log ethLog, String contractAddress) {
        // from and to are indexed and live in the topics, so only the uint256 value remains in the
        // log data to decode.
        Event transferEvent = new Event("Transfer",
                Arrays.asList(new TypeReference<Address>(true) {
                }, new TypeReference<Address>(true) {
                }, new TypeReference<Uint256>() {
                }));
        List<org.web3j.abi.datatypes.Type> nonIndexedValues = FunctionReturnDecoder.decode(
                ethLog.getData(), transferEvent.getNonIndexedParameters());
        BigInteger value = (BigInteger) nonIndexedValues.get(0).getValue();
        // Decimals go through getTokenDecimals so the USDT shortcut applies.
        int decimals = this.getTokenDecimals(contractAddress).intValue();
        return this.getDecimalAmount(value, decimals);
    }

    @Override
    public BigDecimal getTransactionFee(String fromAddress, String toAddress) {
        // Gas is estimated with no call data, so the figure fits a plain native transfer; token
        // transfers carry call data and typically need more gas.
        BigInteger gasPrice = getGasPrice();
        BigInteger gasLimit = getEstimateGas(fromAddress, toAddress, null);

        // Fee is gasPrice times estimated gas in wei, passed to weiToEth; e.g. 30,000,000,000 ×
        // 21,000 = 630,000,000,000,000 wei.
        return EthUnitUtils.weiToEth(gasPrice.multiply(gasLimit));
    }
}
