/*
 * Wraps a Bitcoin Core JSON-RPC node behind IBtcWallet: each method sends one or more RPC calls
 * through a lazily created BtcOkHttpClient and unpacks the typed response. Node-wide calls such as
 * block lookups and wallet creation use the doRequest overload without a path, while per-wallet
 * calls pass "/wallet/" plus the wallet name to choose which loaded wallet answers. transferBtc
 * chains listunspent, createRawTransaction, signRawTransactionByKey and sendRawTransaction to
 * build, sign and broadcast a payment. getTransactionByBlockNumber resolves a height to a block,
 * looks up each of its transactions in the wallet and maps the ones that pass the address filters
 * to TransactionDTO.
 */
package com.fennotix.mirror.blockchain.btc;

import com.google.common.collect.Lists;
import com.fennotix.mirror.basic.common.code.CommonStatusCode;
import com.fennotix.mirror.basic.common.util.DateUtils;
import com.fennotix.mirror.basic.web.exception.BusinessException;
import com.fennotix.mirror.blockchain.btc.dto.BtcCreateClientWalletRespDTO;
import com.fennotix.mirror.blockchain.btc.dto.BtcGetAddressInfoRespDTO;
import com.fennotix.mirror.blockchain.btc.dto.BtcGetBlockRespDTO;
import com.fennotix.mirror.blockchain.btc.dto.BtcGetClientWalletRespDTO;
import com.fennotix.mirror.blockchain.btc.dto.BtcGetRawTransactionRespDTO;
import com.fennotix.mirror.blockchain.btc.dto.BtcGetTransactionRespDTO;
import com.fennotix.mirror.blockchain.btc.dto.BtcListAddressGroupingsRespDTO;
import com.fennotix.mirror.blockchain.btc.dto.BtcListSinceBlockRespDTO;
import com.fennotix.mirror.blockchain.btc.dto.BtcListunspentRespDTO;
import com.fennotix.mirror.blockchain.btc.dto.BtcRespDTO;
import com.fennotix.mirror.blockchain.btc.dto.BtcSignRawTransactionWithKeyRespDTO;
import com.fennotix.mirror.blockchain.btc.dto.BtcTxInputDTO;
import com.fennotix.mirror.blockchain.btc.dto.BtcTxOutDTO;
import com.fennotix.mirror.blockchain.config.http.BtcOkHttpClient;
import com.fennotix.mirror.blockchain.config.http.RetryInterceptor;
import com.fennotix.mirror.blockchain.dto.TransactionDTO;
import com.fennotix.mirror.blockchain.util.Encrypt64;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import lombok.Builder;
import lombok.Getter;
import okhttp3.ConnectionPool;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * Lombok's builder sets the node URL, the credentials and, if wanted, a ready client. The
 * generated getter for btcOkHttpClient returns the raw field, which stays null until
 * btcOkHttpClient() has run, so RPC code must go through that method.
 */
@Getter
@Builder
public class BtcWallet implements IBtcWallet {

    private static final Logger log = LoggerFactory.getLogger(BtcWallet.class);

    /**
     * These three values are read only when btcOkHttpClient() first creates the client, so they
     * must be given to the builder before any call.
     */
    private String rpcUrl;
    private String username;
    private String password;

    private BtcOkHttpClient btcOkHttpClient;

    /**
     * Creates the client on first use and reuses it afterwards; a client passed to the builder is
     * used as is and these values are ignored. The okhttp ConnectionPool keeps up to 5 idle
     * connections alive for 5 minutes.
     */
    public BtcOkHttpClient btcOkHttpClient() {
        if (btcOkHttpClient == null) {
            btcOkHttpClient = new BtcOkHttpClient(2000L, 2000L, new ConnectionPool(5, 5, TimeUnit.MINUTES), new RetryInterceptor(5),
                    rpcUrl, username, password);
        }
        return btcOkHttpClient;
    }

    @Override
    public BtcCreateClientWalletRespDTO createClientWallet(String walletClientName) {
        try {
            // createwallet is a node-level RPC, so no wallet path is sent; the name is its only
            // parameter.
            return btcOkHttpClient().doRequest("createwallet", BtcCreateClientWalletRespDTO.class, walletClientName);
        } catch (BusinessException e) {
            // A BusinessException already carries its status code and message, so it is rethrown
            // unchanged rather than wrapped again.
            throw e;
        } catch (Exception e) {
            // Any other exception is logged with its stack trace and replaced by a
            // BLOCKCHAIN_CALL_FAILED BusinessException with a generic network message; every RPC
            // method below repeats this pattern.
            log.error("error", e);
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("网络异常，请刷新重试"));
        }
    }

    @Override
    public BtcGetClientWalletRespDTO getClientWallet(String clientWalletName) {
        try {
            // The "/wallet/" prefix scopes the call to the named wallet, which the node must
            // already have loaded.
            return btcOkHttpClient().doRequest("/wallet/" + clientWalletName, "getwalletinfo", BtcGetClientWalletRespDTO.class);
        } catch (BusinessException e) {
            throw e;
        } catch (Exception e) {
            log.error("error", e);
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("网络异常，请刷新重试"));
        }
    }

    @Override
    public void importAddress(String clientWalletName, String address) {
        try {
            // The response body is not read; a failed import surfaces only as an exception.
            btcOkHttpClient().doRequest("/wallet/" + clientWalletName, "importaddress", BtcRespDTO.class, address);
        } catch (BusinessException e) {
            throw e;
        } catch (Exception e) {
            log.error("error", e);
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("网络异常，请刷新重试"));
        }
    }

    @Override
    public String getNewAddress(String clientWalletName) {
        try {
            // The raw BtcRespDTO type leaves the result unchecked; it is read as the new address
            // string.
            BtcRespDTO<String> btcRespDTO = btcOkHttpClient().doRequest("/wallet/" + clientWalletName, "getnewaddress", BtcRespDTO.class);
            return btcRespDTO.getResult();
        } catch (BusinessException e) {
            throw e;
        } catch (Exception e) {
            log.error("error", e);
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("网络异常，请刷新重试"));
        }
    }

    @Override
    public BtcGetAddressInfoRespDTO getAddressInfo(String clientWalletName, String address) {
        try {
            return btcOkHttpClient().doRequest("/wallet/" + clientWalletName, "getaddressinfo", BtcGetAddressInfoRespDTO.class, address);
        } catch (BusinessException e) {
            throw e;
        } catch (Exception e) {
            log.error("error", e);
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("网络异常，请刷新重试"));
        }
    }

    @Override
    public List<BtcListAddressGroupingsRespDTO> listAddressGroupings(String clientWalletName) {
        try {
            BtcRespDTO<List<List<List<Object>>>> dto = btcOkHttpClient().doRequest("/wallet/" + clientWalletName, "listaddressgroupings", BtcRespDTO.class);
            List<List<List<Object>>> listLists = dto.getResult();
            List<BtcListAddressGroupingsRespDTO> resultList = Lists.newArrayList();
            // Every entry of every group is read, and an empty entry is skipped.
            for (List<Object> list : listLists.stream().flatMap(List::stream).toList()) {
                BtcListAddressGroupingsRespDTO respDTO = new BtcListAddressGroupingsRespDTO();
                if (CollectionUtils.isEmpty(list)) {
                    continue;
                }
                // Each entry has the form [address, amount] or [address, amount, label].
                respDTO.setAddress(String.valueOf(list.get(0)));
                // The cast expects the JSON parser to yield a Double; any other type throws
                // ClassCastException, which the generic catch turns into BLOCKCHAIN_CALL_FAILED.
                respDTO.setAmount(BigDecimal.valueOf((Double) list.get(1)));
                // The label is set only for three-element entries and stays unset otherwise.
                if (list.size() == 3) {
                    respDTO.setLabel(String.valueOf(list.get(2)));
                }
                resultList.add(respDTO);
            }
            return resultList;
        } catch (BusinessException e) {
            throw e;
        } catch (Exception e) {
            log.error("error", e);
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("网络异常，请刷新重试"));
        }
    }

    @Override
    public BigDecimal getReceivedByAddress(String clientWalletName, String address) {
        try {
            // A minimum of 0 confirmations makes the total include payments that are still
            // unconfirmed.
            BtcRespDTO<Double> dto = btcOkHttpClient().doRequest("/wallet/" + clientWalletName, "getreceivedbyaddress", BtcRespDTO.class, address, 0);
            return BigDecimal.valueOf(dto.getResult());
        } catch (BusinessException e) {
            throw e;
        } catch (Exception e) {
            log.error("error", e);
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("网络异常，请刷新重试"));
        }
    }

    @Override
    public BigDecimal getBalance(String clientWalletName) {
        try {
            // The "*" argument fills the node's first getbalance parameter, which only accepts "*"
            // when given.
            BtcRespDTO<Double> dto = btcOkHttpClient().doRequest("/wallet/" + clientWalletName, "getbalance", BtcRespDTO.class, "*");
            return BigDecimal.valueOf(dto.getResult());
        } catch (BusinessException e) {
            throw e;
        } catch (Exception e) {
            log.error("error", e);
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("网络异常，请刷新重试"));
        }
    }

    @Override
    public BtcListAddressGroupingsRespDTO getBtcUtxo(String address) {
        try {
            // Delegates to the client's own UTXO lookup, which takes no wallet name.
            return btcOkHttpClient().getBtcUtxo(address);
        } catch (BusinessException e) {
            throw e;
        } catch (Exception e) {
            log.error("error", e);
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("网络异常，请刷新重试"));
        }
    }

    /**
     * Builds a payment from fromAddress's coins, sends amount to toAddress and returns any surplus
     * to fromAddress; the node gets the private key only to sign. Amount and fee are in the node's
     * coin unit, as listunspent reports them.
     */
    @Override
    public TransactionDTO transferBtc(String clientWalletName, String fromAddress, String toAddress, String privateKey, BigDecimal amount, BigDecimal fee) {
        try {
            //查询发送地址的未花费输出
            BtcListunspentRespDTO listunspentRespDTO = btcOkHttpClient().doRequest("/wallet/" + clientWalletName, "listunspent",
                    BtcListunspentRespDTO.class, 1, 9999999, new String[]{fromAddress});
            // The listunspent call above requests outputs with 1 to 9999999 confirmations
            // restricted to fromAddress, so unconfirmed coins are never spent.
            List<BtcTxInputDTO> inputs = Lists.newArrayList();
            List<BtcTxOutDTO> outputs = Lists.newArrayList();
            BigDecimal moneySpent = BigDecimal.ZERO;
            BigDecimal moneyChange;
            for (BtcListunspentRespDTO.BtcListunspentDTO unspent : listunspentRespDTO.getResult()) {
                // Guards against any output of another address in the result, which the node's
                // filter should have excluded.
                if (!fromAddress.equals(unspent.getAddress())) {
                    continue;
                }
                // Coins are taken greedily in the node's order until they cover amount plus fee.
                // Example: amount 0.5, fee 0.0001, coins 0.3, 0.4, 0.2 gives sums 0.3 then 0.7, so
                // the loop stops after two inputs.
                moneySpent = moneySpent.add(BigDecimal.valueOf(unspent.getAmount()));
                inputs.add(new BtcTxInputDTO(unspent.getTxid(), unspent.getVout()));
                if (moneySpent.compareTo(amount.add(fee)) >= 0) {
                    break;
                }
            }
            // Reached when all matching coins together are below amount plus fee, including an
            // empty list; nothing is created or broadcast.
            if (moneySpent.compareTo(amount.add(fee)) < 0) {
                throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("代币余额不足"));
            }
            // Continuing the example, change is 0.7 - 0.5001 = 0.1999. The fee is never an
            // explicit output: it is what the inputs leave over after the outputs.
            moneyChange = moneySpent.subtract(amount.add(fee));
            outputs.add(new BtcTxOutDTO(toAddress, amount));
            // An exact match produces no change output, so the transaction has one output.
            if (moneyChange.compareTo(BigDecimal.ZERO) > 0) {
                outputs.add(new BtcTxOutDTO(fromAddress, moneyChange));
            }

            //创建交易
            String hex = createRawTransaction(clientWalletName, inputs, outputs);

            //签名
            String sign = signRawTransactionByKey(clientWalletName, hex, privateKey);

            //签名成功后，进行发布
            String txId = sendRawTransaction(clientWalletName, sign);

            // The fee recorded is the requested fee, not one read back from the node.
            TransactionDTO transactionDTO = new TransactionDTO();
            transactionDTO.setFromAddress(fromAddress);
            transactionDTO.setToAddress(toAddress);
            transactionDTO.setTransactionHash(txId);
            transactionDTO.setTransactionFee(fee);
            transactionDTO.setTransferAmount(amount);
            return transactionDTO;
        } catch (BusinessException e) {
            throw e;
        } catch (Exception e) {
            log.error("error", e);
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("网络异常，请刷新重试"));
        }
    }

    /**
     * Turns the input and output lists into createrawtransaction parameters and returns the
     * unsigned transaction hex.
     */
    public String createRawTransaction(String clientWalletName, List<BtcTxInputDTO> inputs, List<BtcTxOutDTO> outputs) {
        try {
            // LinkedHashMap keeps insertion order, so the recipient is listed before the change,
            // the order getToAddress and getFromAddress expect when reading transactions back.
            // Outputs to the same address share one key, and the later put wins.
            Map<String, BigDecimal> pOutputs = new LinkedHashMap<>();
            for (BtcTxOutDTO btcTxOutDTO : outputs) {
                pOutputs.put(btcTxOutDTO.getAddress(), btcTxOutDTO.getAmount());
            }
            BtcRespDTO<String> btcRespDTO = btcOkHttpClient().doRequest("/wallet/" + clientWalletName, "createrawtransaction", BtcRespDTO.class,
                    inputs, pOutputs);
            return btcRespDTO.getResult();
        } catch (BusinessException e) {
            throw e;
        } catch (Exception e) {
            log.error("error", e);
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("网络异常，请刷新重试"));
        }
    }

    /**
     * Signs the hex with one private key sent inline with the call; the stored key is first passed
     * through getPrivateKey. Only the signed hex is returned to the caller.
     */
    private String signRawTransactionByKey(String clientWalletName, String hex, String privateKey) {
        try {
            BtcSignRawTransactionWithKeyRespDTO dto = btcOkHttpClient().doRequest("/wallet/" + clientWalletName, "signrawtransactionwithkey", BtcSignRawTransactionWithKeyRespDTO.class, hex, new String[]{getPrivateKey(privateKey)});
            return dto.getResult().getHex();
        } catch (BusinessException e) {
            throw e;
        } catch (Exception e) {
            log.error("error", e);
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("网络异常，请刷新重试"));
        }
    }

    /**
     * Broadcasts the signed hex and returns the transaction id the node reports.
     */
    private String sendRawTransaction(String clientWalletName, String sign) {
        try {
            BtcRespDTO<String> btcRespDTO = btcOkHttpClient().doRequest("/wallet/" + clientWalletName, "sendrawtransaction", BtcRespDTO.class, sign);
            return btcRespDTO.getResult();
        } catch (BusinessException e) {
            throw e;
        } catch (Exception e) {
            log.error("error", e);
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("网络异常，请刷新重试"));
        }
    }

    @Override
    public String getBestBlockHash() {
        try {
            // Node-level call with no parameters; returns the hash of the chain tip.
            BtcRespDTO<String> resp = btcOkHttpClient().doRequest("getbestblockhash", BtcRespDTO.class);
            return resp.getResult();
        } catch (BusinessException e) {
            throw e;
        } catch (Exception e) {
            log.error("error", e);
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("网络异常，请刷新重试"));
        }
    }

    @Override
    public BigInteger getBlockCount() {
        try {
            BtcRespDTO<Integer> resp = btcOkHttpClient().doRequest("getblockcount", BtcRespDTO.class);
            // The height arrives as an Integer and is widened to BigInteger for the interface.
            return BigInteger.valueOf(resp.getResult());
        } catch (BusinessException e) {
            throw e;
        } catch (Exception e) {
            log.error("error", e);
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("网络异常，请刷新重试"));
        }
    }

    @Override
    public String getBlockHash(BigInteger blockNumber) {
        try {
            // The BigInteger height is passed straight through as the RPC parameter.
            BtcRespDTO<String> resp = btcOkHttpClient().doRequest("getblockhash", BtcRespDTO.class, blockNumber);
            return resp.getResult();
        } catch (BusinessException e) {
            throw e;
        } catch (Exception e) {
            log.error("error", e);
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("网络异常，请刷新重试"));
        }
    }

    @Override
    public BtcGetBlockRespDTO getBlock(String blockHash) {
        try {
            // Its result holds the block's transaction id list that getTransactionByBlockNumber
            // iterates.
            return btcOkHttpClient().doRequest("getblock", BtcGetBlockRespDTO.class, blockHash);
        } catch (BusinessException e) {
            throw e;
        } catch (Exception e) {
            log.error("error", e);
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("网络异常，请刷新重试"));
        }
    }

    @Override
    public BtcListSinceBlockRespDTO listSinceBlock(String clientWalletName, String blockHash) {
        try {
            // Returns the wallet's transactions since the given block hash.
            return btcOkHttpClient().doRequest("/wallet/" + clientWalletName, "listsinceblock", BtcListSinceBlockRespDTO.class, blockHash);
        } catch (BusinessException e) {
            throw e;
        } catch (Exception e) {
            log.error("error", e);
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("网络异常，请刷新重试"));
        }
    }

    @Override
    public BtcGetTransactionRespDTO getTransaction(String clientWalletName, String txId) {
        try {
            // The true flag includes watch-only entries, so transactions of addresses added
            // through importAddress can be found.
            return btcOkHttpClient().doRequest("/wallet/" + clientWalletName, "gettransaction", BtcGetTransactionRespDTO.class, txId, true);
        } catch (BusinessException e) {
            throw e;
        } catch (Exception e) {
            log.error("error", e);
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("网络异常，请刷新重试"));
        }
    }

    @Override
    public BtcGetRawTransactionRespDTO getRawTransaction(String clientWalletName, String txId) {
        try {
            // The true flag requests the decoded transaction object instead of a hex string.
            return btcOkHttpClient().doRequest("/wallet/" + clientWalletName, "getrawtransaction", BtcGetRawTransactionRespDTO.class, txId, true);
        } catch (BusinessException e) {
            throw e;
        } catch (Exception e) {
            log.error("error", e);
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("网络异常，请刷新重试"));
        }
    }

    /**
     * Maps wallet-known transactions of one block to TransactionDTO, keeping each only if it
     * passes the from and to filters. A null or empty filter list disables that filter.
     */
    @Override
    public List<TransactionDTO> getTransactionByBlockNumber(String clientWalletName, BigInteger blockNumber, List<String> listenerFromAddress, List<String> listenerToAddress) {
        List<TransactionDTO> transactionDTOList = Lists.newArrayList();
        // Two node calls resolve the height to a hash and then to the block; their failures
        // propagate, since no catch surrounds them.
        String blockHash = getBlockHash(blockNumber);
        BtcGetBlockRespDTO block = getBlock(blockHash);
        List<String> tx = block.getResult().getTx();
        for (String txId : tx) {
            // Costs one node call per transaction in the block. Only transactions the wallet knows
            // about can be looked up this way; the node refuses the others, and they are skipped.
            BtcGetTransactionRespDTO dto;
            try {
                dto = getTransaction(clientWalletName, txId);
            } catch (BusinessException e) {
                continue;
            }
            BtcGetTransactionRespDTO.BtcGetTransactionDTO btcGetTransactionDTO = dto.getResult();
            List<BtcGetTransactionRespDTO.BtcGetTransactionDetailDTO> details = btcGetTransactionDTO.getDetails();
            String from = getFromAddress(details);
            // from is null when no detail has output index 1; a non-empty filter never contains
            // null here, so such transactions are dropped whenever a from filter is set.
            if (!CollectionUtils.isEmpty(listenerFromAddress) && !listenerFromAddress.contains(from)) {
                continue;
            }
            String to = getToAddress(details);
            if (!CollectionUtils.isEmpty(listenerToAddress) && !listenerToAddress.contains(to)) {
                continue;
            }

            TransactionDTO transactionDTO = new TransactionDTO();
            // Block time is in seconds and is multiplied by 1000 to get milliseconds before
            // parsing.
            transactionDTO.setTransactionTimestamp(DateUtils.parse(btcGetTransactionDTO.getBlocktime() * 1000));
            transactionDTO.setBlockNumber(blockNumber);
            transactionDTO.setFromAddress(from);
            transactionDTO.setToAddress(to);
            transactionDTO.setTransactionHash(txId);
            // abs() makes the fee positive whatever its sign in the wallet result.
            transactionDTO.setTransactionFee(new BigDecimal(btcGetTransactionDTO.getFee()).abs());
            // The amount comes from the output-0 detail, the same one getToAddress uses.
            transactionDTO.setTransferAmount(getAmount(details));
            transactionDTOList.add(transactionDTO);
        }
        return transactionDTOList;
    }

    // 输出序号为 0 的明细视为转账金额
    private BigDecimal getAmount(List<BtcGetTransactionRespDTO.BtcGetTransactionDetailDTO> details) {
        // The first detail with output index 0 is used; without one the amount is zero.
        for (BtcGetTransactionRespDTO.BtcGetTransactionDetailDTO dto : details) {
            if (BigInteger.ZERO.compareTo(dto.getVout()) == 0) {
                // abs() turns an outgoing detail's amount into a positive transfer amount.
                return new BigDecimal(dto.getAmount()).abs();
            }
        }
        return BigDecimal.ZERO;
    }

    // 输出序号为 1 的明细（找零）视为发送地址
    private String getFromAddress(List<BtcGetTransactionRespDTO.BtcGetTransactionDetailDTO> details) {
        // Index 1 matches the change slot transferBtc writes; a transaction without a second
        // output yields null.
        for (BtcGetTransactionRespDTO.BtcGetTransactionDetailDTO dto : details) {
            if (BigInteger.ONE.compareTo(dto.getVout()) == 0) {
                return dto.getAddress();
            }
        }
        return null;
    }

    // 输出序号为 0 的明细视为接收地址
    private String getToAddress(List<BtcGetTransactionRespDTO.BtcGetTransactionDetailDTO> details) {
        // The first detail with output index 0 wins; null when there is none.
        for (BtcGetTransactionRespDTO.BtcGetTransactionDetailDTO dto : details) {
            if (BigInteger.ZERO.compareTo(dto.getVout()) == 0) {
                return dto.getAddress();
            }
        }
        return null;
    }

    /**
     * The stored key is passed through Encrypt64.decodePrivateKey, and only its result is sent to
     * the node.
     */
    private static String getPrivateKey(String privateKey) {
        return Encrypt64.decodePrivateKey(privateKey);
    }

}
