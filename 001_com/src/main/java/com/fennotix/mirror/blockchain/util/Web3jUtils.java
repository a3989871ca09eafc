/*
 * Wraps web3j JSON-RPC calls to an Ethereum node in static helpers. The helpers read ether and
 * ERC-20 token data, and they build, sign and broadcast ether and token transfers. The transfer
 * methods share one path: check balances through getBalance or getTokenBalance, take the nonce and
 * gas price from the node or from the caller, and take the fee as gas price times gas limit. They
 * then rebuild the key from a hex string, sign a RawTransaction for the chain id, send it with
 * eth_sendRawTransaction and return the details in a TransactionDTO. Most failures are logged and
 * rethrown as BusinessException with BLOCKCHAIN_CALL_FAILED, and the class holds no mutable state.
 */
package com.fennotix.mirror.blockchain.util;

import com.fennotix.mirror.basic.common.code.CommonStatusCode;
import com.fennotix.mirror.basic.web.exception.BusinessException;
import com.fennotix.mirror.blockchain.dto.TransactionDTO;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.web3j.abi.FunctionEncoder;
import org.web3j.abi.FunctionReturnDecoder;
import org.web3j.abi.TypeReference;
import org.web3j.abi.datatypes.Address;
import org.web3j.abi.datatypes.Function;
import org.web3j.abi.datatypes.Type;
import org.web3j.abi.datatypes.Utf8String;
import org.web3j.abi.datatypes.generated.Uint256;
import org.web3j.abi.datatypes.generated.Uint8;
import org.web3j.crypto.CipherException;
import org.web3j.crypto.Credentials;
import org.web3j.crypto.ECKeyPair;
import org.web3j.crypto.RawTransaction;
import org.web3j.crypto.TransactionEncoder;
import org.web3j.crypto.WalletUtils;
import org.web3j.protocol.Web3j;
import org.web3j.protocol.core.DefaultBlockParameter;
import org.web3j.protocol.core.DefaultBlockParameterName;
import org.web3j.protocol.core.Request;
import org.web3j.protocol.core.methods.request.Transaction;
import org.web3j.protocol.core.methods.response.EthBlock;
import org.web3j.protocol.core.methods.response.EthBlockNumber;
import org.web3j.protocol.core.methods.response.EthCall;
import org.web3j.protocol.core.methods.response.EthEstimateGas;
import org.web3j.protocol.core.methods.response.EthGasPrice;
import org.web3j.protocol.core.methods.response.EthGetBalance;
import org.web3j.protocol.core.methods.response.EthGetTransactionCount;
import org.web3j.protocol.core.methods.response.EthGetTransactionReceipt;
import org.web3j.protocol.core.methods.response.EthSendTransaction;
import org.web3j.protocol.core.methods.response.EthTransaction;
import org.web3j.protocol.core.methods.response.TransactionReceipt;
import org.web3j.utils.Convert;
import org.web3j.utils.Numeric;

/**
 * Every member is static, so the class is used without instances, and nothing is cached between
 * calls. Each helper asks the node again, so two calls in a row can see different balances, nonces
 * or gas prices.
 */
public class Web3jUtils {

    /**
     * Shared logger. A node's own error text is written here before the BusinessException is
     * raised, and for most methods the log is the only place that text survives.
     */
    private static final Logger log = LoggerFactory.getLogger(Web3jUtils.class);

    /**
     * Sender for the read-only eth_call queries (decimals, symbol, name, totalSupply) that need no
     * real caller. eth_call is not signed, so no key is tied to this value.
     */
    private static final String emptyAddress = "0x0000000000000000000000000000000000000000";

    /**
     * Compared with equals against contractAddress, so it matches only this exact lower-case
     * string; a mixed-case checksummed form falls through to an on-chain decimals() call. On a
     * match the decimals are fixed at 6 with no network round trip.
     */
    public static final String ERC20_USDT = "0xdac17f958d2ee523a2206206994597c13d831ec7";

    /**
     * @param web3j       web3j
     * @param fromAddress address 地址
     * @return 余额
     * @Description::查询ETH 余额
     */
    public static BigDecimal getBalance(final Web3j web3j, final String fromAddress) {
        // Reads the balance at the PENDING block, so transactions still waiting in the node's pool
        // are counted. It then converts the wei amount to an ether-scaled BigDecimal through
        // EthUnitUtils.weiToEth.
        try {
            // balance in(Wei)
            Request<?, EthGetBalance> request = web3j.ethGetBalance(fromAddress, DefaultBlockParameterName.PENDING);
            // Every request built in this class with setId uses JSON-RPC id 0. send() blocks until
            // the matching reply arrives, so the id does not have to tell replies apart.
            request.setId(0);
            final EthGetBalance ethGetBalance = request.send();
            // A JSON-RPC error object, for example for a malformed address, becomes the
            // interface-error BusinessException. The catch below rethrows it unchanged, so that
            // message reaches the caller.
            if (ethGetBalance.hasError()) {
                log.error("error:{}", ethGetBalance.getError().getMessage());
                throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("接口异常"));
            }
            // balance int Ether
            final BigInteger weiBalance = ethGetBalance.getBalance();
            // A zero balance skips the conversion and returns the BigDecimal.ZERO constant; any
            // other value is scaled by EthUnitUtils.weiToEth.
            return BigInteger.ZERO.compareTo(weiBalance) == 0 ? BigDecimal.ZERO
                : EthUnitUtils.weiToEth(weiBalance);
        } catch (BusinessException e) {
            // Rethrown as it is, so the specific message chosen above is not replaced by the
            // generic network message in the next catch.
            throw e;
        } catch (final Exception e) {
            // Any other failure, such as an IOException from the HTTP transport, is logged with
            // its stack trace and reported to the caller as a network error.
            log.error("error", e);
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("网络异常，请刷新重试"));
        }
    }

    /**
     * @param fromAddress     address 地址
     * @param contractAddress 合约地址
     * @param web3j           web3j连接
     * @return BigDecimal
     * @description 查询代币余额
     */
    public static BigDecimal getTokenBalance(final Web3j web3j, final String fromAddress, final String contractAddress) {
        // Calls the ERC-20 view balanceOf(address) through eth_call at the PENDING block and
        // decodes one uint256. The raw integer is then scaled by the token's decimals, so raw
        // 2500000 with 6 decimals comes back as 2.500000.
        try {
            final List<Type> inputParameters = new ArrayList<>();
            final List<TypeReference<?>> outputParameters = new ArrayList<>();

            // input参数为用户地址
            final Address address = new Address(fromAddress);
            // balanceOf takes exactly one address argument, the holder being queried.
            inputParameters.add(address);

            // output参数为uint256
            final TypeReference<Uint256> typeReference = new TypeReference<Uint256>() {
            };
            // One output reference, so a successful decode yields a list with exactly one Uint256.
            outputParameters.add(typeReference);

            // The function name and the argument types together form the 4-byte selector that
            // FunctionEncoder puts in front of the encoded arguments.
            final Function function = new Function("balanceOf", inputParameters, outputParameters);

            // data参数为上面function方法与input数据的字节码
            final String data = FunctionEncoder.encode(function);
            // The holder is also the call's sender. eth_call runs without a signature or gas
            // payment, so no key is needed.
            final Transaction transaction = Transaction.createEthCallTransaction(fromAddress, contractAddress, data);

            // The node's JSON-RPC error field is not inspected here; an error reply reaches the
            // decode step below.
            final EthCall ethCall = web3j.ethCall(transaction, DefaultBlockParameterName.PENDING).send();
            // The hex return data is decoded against the single Uint256 reference. An empty list
            // means nothing decodable came back and is reported as an interface error.
            final List<Type> results = FunctionReturnDecoder.decode(ethCall.getValue(), function.getOutputParameters());
            if (CollectionUtils.isEmpty(results)) {
                throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("接口异常"));
            }

            // The value of a Uint256 is a BigInteger, so this cast holds for the one output
            // declared above.
            final BigInteger weiBalance = (BigInteger) results.get(0).getValue();
            // A zero balance returns before decimals are looked up, which saves a second eth_call.
            if (BigInteger.ZERO.compareTo(weiBalance) == 0) {
                return BigDecimal.ZERO;
            }
            BigInteger decimals;
            // Decimals come from the constant for the listed contract, or otherwise from an extra
            // decimals() call. Only the int value is used for scaling.
            if (ERC20_USDT.equals(contractAddress)) {
                decimals = new BigInteger("6");
            } else {
                decimals = getTokenDecimals(web3j, contractAddress);
            }
            // Example: raw 1500000000000000000 with 18 decimals gives 1.500000000000000000; the
            // scale of the result always equals the decimals.
            return getDecimalAmount(weiBalance, decimals.intValue());
        } catch (BusinessException e) {
            throw e;
        } catch (final Exception e) {
            log.error("error", e);
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("网络异常，请刷新重试"));
        }
    }

    /**
     * @param web3j           web3j
     * @param contractAddress contractAddress
     * @return BigInteger
     * @desc 查询代币精度
     */
    public static BigInteger getTokenDecimals(final Web3j web3j, final String contractAddress) {
        // Calls decimals() with no arguments and decodes a uint8. sendAsync().get() blocks the
        // caller just as send() would.
        try {
            // The input list stays empty because decimals() takes no arguments, so the encoded
            // data is only the 4-byte selector.
            final List<Type> inputParameters = new ArrayList<>();
            final List<TypeReference<?>> outputParameters = new ArrayList<>();

            // output参数为uint8
            final TypeReference<Uint8> typeReference = new TypeReference<Uint8>() {
            };
            outputParameters.add(typeReference);

            final Function function = new Function("decimals", inputParameters, outputParameters);

            // data参数为上面function方法与input数据的字节码
            final String data = FunctionEncoder.encode(function);
            // Uses the fixed emptyAddress as sender because no holder is involved in reading
            // decimals.
            final Transaction transaction = Transaction.createEthCallTransaction(emptyAddress, contractAddress, data);

            // Only InterruptedException and ExecutionException are wrapped below. The empty-result
            // BusinessException and any unchecked exception, such as a failed cast, reach the
            // caller unchanged.
            final EthCall ethCall = web3j.ethCall(transaction, DefaultBlockParameterName.PENDING).sendAsync().get();
            final List<Type> results = FunctionReturnDecoder.decode(ethCall.getValue(), function.getOutputParameters());
            if (CollectionUtils.isEmpty(results)) {
                throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("接口异常"));
            }
            // The value of a Uint8 is also a BigInteger. Callers take intValue(), so a value of 18
            // gives a divisor of 10^18 later.
            return (BigInteger) results.get(0).getValue();
        } catch (final InterruptedException | ExecutionException e) {
            log.error("error", e);
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("网络异常，请刷新重试"));
        }
    }

    /**
     * @param web3j       web3j
     * @param toAddress   toAddress
     * @param privateKey  privateKey
     * @param fromAddress fromAddress
     * @param amount      转账金额
     * @param chainId     网络id
     * @return TransactionDTO
     * @desc ETH 交易
     */
    public static TransactionDTO transfer(final Web3j web3j, final String fromAddress, final String toAddress, final String privateKey, final BigDecimal amount, final long chainId, final boolean decode) {
        // Sends ether in three stages: check the balance against the amount alone, check it
        // against the amount plus the estimated maximum fee, then sign and broadcast. Both checks
        // use "<", so a balance exactly equal to what is needed passes.
        try {
            // The balance is read at PENDING, so ether already committed to transfers in the pool
            // is not counted as available.
            final BigDecimal ethBalance = getBalance(web3j, fromAddress);
            if (ethBalance.compareTo(amount) < 0) {
                throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("代币余额不足"));
            }
            // if the account has enough balance
            final BigInteger nonce = getNonce(web3j, fromAddress);
            // The node's current gas price in wei is used unchanged as the price for this
            // transaction.
            final BigInteger fastGasPrice = getGasPrice(web3j);
            // The estimate runs with the same nonce and gas price that will be signed and with no
            // data, as a plain value transfer. This overload puts the node's error text into the
            // exception.
            final BigInteger gasLimit = getEstimateGas(web3j, fromAddress, toAddress, null, nonce, fastGasPrice);
            // The maximum fee in wei is price times limit. For example, 20000000000 wei × 21000
            // gas = 420000000000000 wei, which is 0.00042 at 10^18 wei per ether.
            final BigInteger gasMaxUsed = fastGasPrice.multiply(gasLimit);
            final BigDecimal gasMaxUsedAmount = EthUnitUtils.weiToEth(gasMaxUsed);
            // Example: balance 1.0, amount 0.9996 and fee 0.00042 need 1.00002 in total, so the
            // call fails with the fee-shortfall message even though the amount alone fits.
            if (ethBalance.compareTo(amount.add(gasMaxUsedAmount)) < 0) {
                // if the account cannot pay for the gas
                throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("手续费不足"));
            }
            // if the account has enough balance to pay for the gas
            final ECKeyPair ecKeyPair = ECKeyPair.create(new BigInteger(decode ? getPrivateKey(privateKey) : getPrivateKeyWithDecode(privateKey), 16));
            final Credentials credentials = Credentials.create(ecKeyPair);
            // The ether amount is scaled by 10^18 into wei, and toBigInteger drops any digits past
            // the 18th decimal place instead of rounding.
            final BigInteger value = Convert.toWei(amount, Convert.Unit.ETHER).toBigInteger();

            // A plain ether transaction with no data; toAddress receives the value directly.
            final RawTransaction rawTransaction = RawTransaction.createEtherTransaction(nonce, fastGasPrice, gasLimit, toAddress, value);
            // Signing with chainId follows EIP-155 and binds the signature to one network, so the
            // same bytes are not valid on a chain with another id.
            final byte[] signedMessage = TransactionEncoder.signMessage(rawTransaction, chainId, credentials);
            final String hexValue = Numeric.toHexString(signedMessage);

            // Broadcasts the signed hex. The returned hash identifies the transaction, which may
            // still be pending or may later fail on-chain; this method does not wait for a
            // receipt.
            final EthSendTransaction ethSendTransaction = web3j.ethSendRawTransaction(hexValue).send();
            // A rejection by the node, such as a nonce or fee problem, arrives as an error object
            // rather than an exception and is mapped to the interface error here.
            if (ethSendTransaction.hasError()) {
                log.error("error:{}", ethSendTransaction.getError().getMessage());
                throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("接口异常"));
            }

            final TransactionDTO transactionDTO = new TransactionDTO();
            transactionDTO.setTransactionHash(ethSendTransaction.getTransactionHash());
            transactionDTO.setNonce(nonce);
            transactionDTO.setGasLimit(gasLimit);
            transactionDTO.setGasPrice(fastGasPrice);
            transactionDTO.setTransferAmount(amount);
            // The recorded fee is the upper bound, price times limit, not the gas actually
            // consumed; only a receipt shows the real figure.
            transactionDTO.setTransactionFee(gasMaxUsedAmount);
            transactionDTO.setFromAddress(fromAddress);
            transactionDTO.setToAddress(toAddress);
            return transactionDTO;
        } catch (BusinessException e) {
            throw e;
        } catch (final Exception e) {
            log.error("error", e);
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("网络异常，请刷新重试"));
        }
    }


    /**
     * @param web3j      web3j
     * @param toAddress  toAddress
     * @param privateKey privateKey
     * @param fromAddress fromAddress
     * @param amount     转账金额
     * @param chainId    网络id
     * @return TransactionDTO
     * @desc ETH 交易 如果手续费不足，转账金额扣除手续费
     */
    public static TransactionDTO transferWithFee(final Web3j web3j, final String fromAddress, final String toAddress, final String privateKey, final BigDecimal amount, final long chainId) {
        // Follows the same path as transfer, except that a fee shortfall is taken out of the
        // amount instead of being rejected. The key always goes through getPrivateKey.
        try {
            // The gas price is fetched first, but the estimate below uses the 4-argument overload,
            // which leaves nonce and gas price for the node to fill in.
            final BigInteger fastGasPrice = getGasPrice(web3j);
            final BigDecimal ethBalance = getBalance(web3j, fromAddress);
            // The amount itself must still fit in the balance; only the fee may be deducted from
            // it.
            if (ethBalance.compareTo(amount) < 0) {
                throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("代币余额不足"));
            }
            final BigInteger gasLimit = getEstimateGas(web3j, fromAddress, toAddress, null);
            final BigInteger gasMaxUsed = fastGasPrice.multiply(gasLimit);
            final BigDecimal gasMaxUsedAmount = EthUnitUtils.weiToEth(gasMaxUsed);
            // This starts as the full amount in wei and is replaced only when the fee has to come
            // out of the amount.
            BigInteger value = Convert.toWei(amount, Convert.Unit.ETHER).toBigInteger();
            // Example: balance 1.0, amount 1.0 and fee 0.00042 give a sum above the balance, so
            // newAmount becomes 0.99958, and that amount in wei is what gets sent.
            if (ethBalance.compareTo(amount.add(gasMaxUsedAmount)) < 0) {
                // if the account cannot pay for the gas
                // try to deduct the gas from the amount
                final BigDecimal newAmount = amount.subtract(gasMaxUsedAmount);
                // The wei value is reassigned before the sign check. A negative newAmount is
                // discarded by the exception below, while exactly zero passes and produces a
                // zero-value transfer.
                value = Convert.toWei(newAmount, Convert.Unit.ETHER).toBigInteger();
                // if the amount is still less than 0
                if (newAmount.compareTo(BigDecimal.ZERO) < 0) {
                    throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("手续费不足"));
                }
            }
            final ECKeyPair ecKeyPair = ECKeyPair.create(new BigInteger(getPrivateKey(privateKey), 16));
            // The nonce is read only after every check has passed, just before building the
            // transaction.
            final BigInteger nonce = getNonce(web3j, fromAddress);
            final RawTransaction rawTransaction = RawTransaction.createEtherTransaction(nonce, fastGasPrice, gasLimit, toAddress, value);
            final Credentials credentials = Credentials.create(ecKeyPair);
            final byte[] signedMessage = TransactionEncoder.signMessage(rawTransaction, chainId, credentials);
            final String hexValue = Numeric.toHexString(signedMessage);
            final EthSendTransaction ethSendTransaction = web3j.ethSendRawTransaction(hexValue).send();
            if (ethSendTransaction.hasError()) {
                log.error("error:{}", ethSendTransaction.getError().getMessage());
                throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("接口异常"));
            }

            final TransactionDTO transactionDTO = new TransactionDTO();
            transactionDTO.setTransactionHash(ethSendTransaction.getTransactionHash());
            transactionDTO.setNonce(nonce);
            transactionDTO.setGasLimit(gasLimit);
            transactionDTO.setGasPrice(fastGasPrice);
            // The DTO reports the amount actually sent, converted back from wei, so it differs
            // from the requested amount when the fee was deducted.
            transactionDTO.setTransferAmount(Convert.fromWei(new BigDecimal(value), Convert.Unit.ETHER));
            transactionDTO.setTransactionFee(gasMaxUsedAmount);
            transactionDTO.setFromAddress(fromAddress);
            transactionDTO.setToAddress(toAddress);
            return transactionDTO;
        } catch (BusinessException e) {
            throw e;
        } catch (final Exception e) {
            log.error("error", e);
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("网络异常，请刷新重试"));
        }
    }

    /**
     * 以自定义的gas费率进行转账
     *
     * @param web3j         web3j
     * @param fromAddress   fromAddress
     * @param toAddress     toAddress
     * @param privateKey    privateKey
     * @param amount        转账金额
     * @param gasPriceRate  自定义的gas费率
     * @param chainId       网络id
     * @return TransactionDTO
     * @desc ETH 交易
     */
    public static TransactionDTO transferSpecifyGasPriceRate(final Web3j web3j, final String fromAddress, final String toAddress, final String privateKey,
                                                             final BigDecimal amount, final BigDecimal gasPriceRate, final long chainId) {
        // Sends ether with the gas price scaled by gasPriceRate. Unlike transfer, both balance
        // checks use "<=", so a balance exactly equal to the amount, or to the amount plus the
        // fee, is rejected.
        try {
            final BigDecimal ethBalance = getBalance(web3j, fromAddress);
            if (ethBalance.compareTo(amount) <= 0) {
                throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("代币余额不足"));
            }
            final BigInteger fastGasPrice = getGasPrice(web3j);
            // 定制化gas费
            final BigInteger gasPrice = new BigDecimal(fastGasPrice).multiply(gasPriceRate)
                .toBigInteger();
            // The gas estimate does not use the custom price; it calls the 4-argument overload
            // with no nonce and no price.
            final BigInteger gasLimit = getEstimateGas(web3j, fromAddress, toAddress, null);
            // The fee bound uses the scaled price, so a rate above 1 raises the ether needed for
            // the second balance check.
            final BigInteger gasMaxUsed = gasPrice.multiply(gasLimit);
            final BigDecimal gasMaxUsedAmount = EthUnitUtils.weiToEth(gasMaxUsed);
            if (ethBalance.compareTo(amount.add(gasMaxUsedAmount)) <= 0) {
                // if the account cannot pay for the gas
                throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("手续费不足"));
            }
            // if the account has enough balance to pay for the gas
            final ECKeyPair ecKeyPair = ECKeyPair.create(new BigInteger(getPrivateKey(privateKey), 16));
            final Credentials credentials = Credentials.create(ecKeyPair);
            // The nonce is fetched after key parsing and after the checks, so a failure before
            // this point makes no nonce query.
            final BigInteger nonce = getNonce(web3j, fromAddress);
            final BigInteger value = Convert.toWei(amount, Convert.Unit.ETHER).toBigInteger();
            final RawTransaction rawTransaction = RawTransaction.createEtherTransaction(nonce, gasPrice, gasLimit, toAddress, value);
            final byte[] signedMessage = TransactionEncoder.signMessage(rawTransaction, chainId, credentials);
            final String hexValue = Numeric.toHexString(signedMessage);

            final EthSendTransaction ethSendTransaction = web3j.ethSendRawTransaction(hexValue).send();
            if (ethSendTransaction.hasError()) {
                log.error("error:{}", ethSendTransaction.getError().getMessage());
                throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("接口异常"));
            }
            final TransactionDTO transactionDTO = new TransactionDTO();
            transactionDTO.setTransactionHash(ethSendTransaction.getTransactionHash());
            transactionDTO.setNonce(nonce);
            transactionDTO.setGasLimit(gasLimit);
            // The DTO records the scaled price that was signed, not the node's base price.
            transactionDTO.setGasPrice(gasPrice);
            transactionDTO.setTransferAmount(amount);
            transactionDTO.setTransactionFee(gasMaxUsedAmount);
            transactionDTO.setFromAddress(fromAddress);
            transactionDTO.setToAddress(toAddress);
            return transactionDTO;
        } catch (BusinessException e) {
            throw e;
        } catch (final Exception e) {
            log.error("error", e);
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("网络异常，请刷新重试"));
        }
    }

    /**
     * @param web3j      web3j
     * @param toAddress  toAddress
     * @param privateKey privateKey
     * @param fromAddress fromAddress
     * @param nonce      nonce
     * @param amount     转账金额 单位ether
     * @param gasLimit   gasLimit
     * @param gasPrice   gasPrice 单位wei
     * @param chainId    网络id
     * @return TransactionDTO
     * @desc ETH 交易 通过自定义nonce
     */
    public static TransactionDTO transferByNonce(final Web3j web3j, final String fromAddress, final String toAddress, final String privateKey, final BigDecimal amount, final BigInteger nonce, final BigInteger gasLimit, final BigInteger gasPrice, final long chainId) {
        // Sends ether with nonce, gas limit and gas price all supplied by the caller, with no
        // estimate or price query. The node is contacted only for the balance and the broadcast.
        try {
            // Same "<" comparisons as transfer, so a balance exactly equal to the amount, or to
            // the amount plus the fee, is accepted.
            final BigDecimal ethBalance = getBalance(web3j, fromAddress);
            if (ethBalance.compareTo(amount) < 0) {
                throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("代币余额不足"));
            }
            // The fee bound comes only from the caller's values. For example, a gasLimit of 21000
            // at 30000000000 wei gives 630000000000000 wei.
            final BigInteger gasMaxUsed = gasPrice.multiply(gasLimit);
            final BigDecimal gasMaxUsedAmount = EthUnitUtils.weiToEth(gasMaxUsed);
            if (ethBalance.compareTo(amount.add(gasMaxUsedAmount)) < 0) {
                throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("手续费不足"));
            }
            final ECKeyPair ecKeyPair = ECKeyPair.create(new BigInteger(getPrivateKey(privateKey), 16));
            final Credentials credentials = Credentials.create(ecKeyPair);
            final BigInteger value = Convert.toWei(amount, Convert.Unit.ETHER).toBigInteger();
            // The nonce is signed exactly as passed. A value already taken by a mined transaction
            // is rejected by the node at broadcast and comes back as the interface error.
            final RawTransaction rawTransaction = RawTransaction.createEtherTransaction(nonce, gasPrice, gasLimit, toAddress, value);
            final byte[] signedMessage = TransactionEncoder.signMessage(rawTransaction, chainId, credentials);
            final String hexValue = Numeric.toHexString(signedMessage);

            final EthSendTransaction ethSendTransaction = web3j.ethSendRawTransaction(hexValue).send();
            if (ethSendTransaction.hasError()) {
                log.error("error:{}", ethSendTransaction.getError().getMessage());
                throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("接口异常"));
            }

            final TransactionDTO transactionDTO = new TransactionDTO();
            transactionDTO.setTransactionHash(ethSendTransaction.getTransactionHash());
            transactionDTO.setNonce(nonce);
            transactionDTO.setGasLimit(gasLimit);
            transactionDTO.setGasPrice(gasPrice);
            transactionDTO.setTransferAmount(amount);
            transactionDTO.setTransactionFee(gasMaxUsedAmount);
            transactionDTO.setFromAddress(fromAddress);
            transactionDTO.setToAddress(toAddress);
            return transactionDTO;
        } catch (BusinessException e) {
            throw e;
        } catch (final Exception e) {
            log.error("error", e);
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("网络异常，请刷新重试"));
        }
    }

    /**
     * @param web3j           web3j
     * @param fromAddress     fromAddress
     * @param privateKey      privateKey
     * @param toAddress       toAddress
     * @param contractAddress contractAddress
     * @param amount          转账 代币数量
     * @param chainId         chainId
     * @return TransactionDTO
     * @desc 代币交易
     */
    public static TransactionDTO transferToken(final Web3j web3j, final String fromAddress, final String toAddress, final String privateKey, final String contractAddress, final BigDecimal amount, final long chainId, final boolean decode) {
        // Sends an ERC-20 transfer(address,uint256) call. It checks the token balance, scales the
        // amount to raw units, encodes the call, estimates gas, checks the ether balance for the
        // fee, then signs and broadcasts to the contract with zero ether value.
        try {

            // getTokenBalance returns an amount already scaled by decimals, so it compares
            // directly with the human-unit amount.
            final BigDecimal tokenBalance = getTokenBalance(web3j, fromAddress, contractAddress);
            if (tokenBalance.compareTo(amount) < 0) {
                // if the amount is greater than token balance
                throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("代币余额不足"));
            }
            List<Type> inputArgs = new ArrayList<>();
            inputArgs.add(new Address(toAddress));
            BigInteger decimals;
            // The same decimals lookup as getTokenBalance. For a contract other than the listed
            // one, this is a second decimals() call in the same transfer.
            if (ERC20_USDT.equals(contractAddress)) {
                decimals = new BigInteger("6");
            } else {
                decimals = getTokenDecimals(web3j, contractAddress);
            }
            // Example: 12.345 with 6 decimals gives 12345000. With 0.1234567, the product 123456.7
            // is cut to 123456, so digits beyond the token's precision are dropped.
            final BigInteger bigAmount = amount.multiply(BigDecimal.TEN.pow(decimals.intValue()))
                .toBigInteger();

            inputArgs.add(new Uint256(bigAmount));
            final List<TypeReference<?>> outputArgs = new ArrayList<>();
            final String method = "transfer";
            // The output list is empty because the transfer's return value cannot be read from a
            // broadcast; only the encoded call data is needed.
            final String funcABI = FunctionEncoder.encode(new Function(method, inputArgs, outputArgs));

            final BigInteger nonce = getNonce(web3j, fromAddress);
            final BigInteger fastGasPrice = getGasPrice(web3j);
            // The estimate runs against the contract with the encoded call data. If the node
            // refuses the estimate, for example because the contract would revert, its message
            // goes into the exception.
            final BigInteger gasLimit = getEstimateGas(web3j, fromAddress, contractAddress, funcABI, nonce, fastGasPrice);

            final BigInteger gasMaxUsed = fastGasPrice.multiply(gasLimit);
            final BigDecimal gasMaxUsedAmount = EthUnitUtils.weiToEth(gasMaxUsed);

            // the wallet must have enough gas to pay for the fee of token transfer
            final BigDecimal ethBalance = getBalance(web3j, fromAddress);
            if (ethBalance.compareTo(gasMaxUsedAmount) < 0) {
                // if the account cannot pay for the gas
                throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("手续费不足 eth:" + gasMaxUsedAmount));
            }
            // Same decode switch as transfer: true goes through Encrypt64.decodePrivateKey, false
            // only strips the 0x prefix.
            final ECKeyPair ecKeyPair = ECKeyPair.create(new BigInteger(decode ? getPrivateKey(privateKey) : getPrivateKeyWithDecode(privateKey), 16));
            final Credentials credentials = Credentials.create(ecKeyPair);

            // The transaction is addressed to the contract, not to toAddress; the recipient exists
            // only inside funcABI.
            final RawTransaction rawTransaction = RawTransaction.createTransaction(nonce, fastGasPrice, gasLimit, contractAddress,
                BigInteger.ZERO, funcABI);
            final byte[] signedMessage = TransactionEncoder.signMessage(rawTransaction, chainId, credentials);
            final String hexValue = Numeric.toHexString(signedMessage);
            final EthSendTransaction ethSendTransaction = web3j.ethSendRawTransaction(hexValue).send();

            if (ethSendTransaction.hasError()) {
                log.error("error:{}", ethSendTransaction.getError().getMessage());
                throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("接口异常"));
            }

            final TransactionDTO transactionDTO = new TransactionDTO();
            transactionDTO.setTransactionHash(ethSendTransaction.getTransactionHash());
            transactionDTO.setNonce(nonce);
            transactionDTO.setGasLimit(gasLimit);
            transactionDTO.setGasPrice(fastGasPrice);
            transactionDTO.setTransferAmount(amount);
            transactionDTO.setTransactionFee(gasMaxUsedAmount);
            transactionDTO.setFromAddress(fromAddress);
            transactionDTO.setToAddress(toAddress);
            // toAddress is the token recipient, while the signed transaction went to
            // contractAddress, which is why both are stored.
            transactionDTO.setContractAddress(contractAddress);
            return transactionDTO;
        } catch (BusinessException e) {
            throw e;
        } catch (final Exception e) {
            log.error("error", e);
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("网络异常，请刷新重试"));
        }
    }

    /**
     * @desc 代币交易，签名后的交易包装为元交易，由代理地址支付手续费
     */
    public static TransactionDTO transferTokenWithDelegate(final Web3j web3j, final String fromAddress, final String toAddress, final String privateKey, final String contractAddress, final BigDecimal amount, final long chainId, final String delegateAddress, final String delegatePrivateKey) {
        // Builds and signs the same token transfer as transferToken with the sender's key and
        // nonce, but does not broadcast it. The signed hex goes with the delegate's key to
        // MetaTxUtils.getMetaSignedRawTx, and the transaction it returns is what gets broadcast.
        try {
            final BigDecimal tokenBalance = getTokenBalance(web3j, fromAddress, contractAddress);
            if (tokenBalance.compareTo(amount) < 0) {
                // if the amount is greater than token balance
                throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("代币余额不足"));
            }

            final List<Type> inputArgs = new ArrayList<>();
            inputArgs.add(new Address(toAddress));
            BigInteger decimals;
            if (ERC20_USDT.equals(contractAddress)) {
                decimals = new BigInteger("6");
            } else {
                decimals = getTokenDecimals(web3j, contractAddress);
            }
            final BigInteger bigAmount = amount.multiply(BigDecimal.TEN.pow(decimals.intValue()))
                .toBigInteger();
            inputArgs.add(new Uint256(bigAmount));

            final List<TypeReference<?>> outputArgs = new ArrayList<>();
            final String method = "transfer";
            final String funcABI = FunctionEncoder.encode(new Function(method, inputArgs, outputArgs));

            // The estimate runs with the sender as from and no nonce or price, using the
            // 4-argument overload and its generic error message.
            final BigInteger gasLimit = getEstimateGas(web3j, fromAddress, contractAddress, funcABI);
            final BigInteger fastGasPrice = getGasPrice(web3j);

            final BigInteger gasMaxUsed = fastGasPrice.multiply(gasLimit);
            final BigDecimal gasMaxUsedAmount = EthUnitUtils.weiToEth(gasMaxUsed);

            // The sender's key always goes through getPrivateKey here; there is no decode switch.
            final ECKeyPair ecKeyPair = ECKeyPair.create(new BigInteger(getPrivateKey(privateKey), 16));
            final Credentials credentials = Credentials.create(ecKeyPair);

            // The inner transfer uses the sender's own pending nonce, even though the sender does
            // not broadcast it.
            final BigInteger nonce = getNonce(web3j, fromAddress);
            final RawTransaction rawTransaction = RawTransaction.createTransaction(nonce, fastGasPrice, gasLimit, contractAddress,
                BigInteger.ZERO, funcABI);
            final byte[] signedMessage = TransactionEncoder.signMessage(rawTransaction, chainId, credentials);
            final String hexValue = Numeric.toHexString(signedMessage);

            // The ether balance checked is the delegate's, not the sender's, and it is compared
            // with the fee estimated for the inner transfer.
            final BigDecimal ethBalance = getBalance(web3j, delegateAddress);
            if (ethBalance.compareTo(gasMaxUsedAmount) < 0) {
                // if the account cannot pay for the gas
                throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("手续费不足"));
            }

            // A fixed fee percentage passed as it is to MetaTxUtils; nothing in this method
            // derives or checks it.
            final Integer feePercent = 1;
            // The expiry block is the current height plus 100, so height 19000000 gives 19000100.
            // intValue keeps only the low 32 bits.
            final int blockExp = getBlockNumber(web3j).add(new BigInteger("100")).intValue();
            // The delegate's key goes through getPrivateKey, the same decode and prefix stripping
            // used for the sender.
            final org.ethereum.core.Transaction metaTransaction = MetaTxUtils
                .getMetaSignedRawTx(hexValue, feePercent, getPrivateKey(delegatePrivateKey),
                    chainId, blockExp);
            // getEncoded gives the RLP bytes of the ethereumj transaction. Bouncy Castle hex has
            // no prefix, so 0x is added for eth_sendRawTransaction.
            final String metaRawTx = "0x" + Hex.toHexString(metaTransaction.getEncoded());

            final EthSendTransaction ethSendTransaction = web3j.ethSendRawTransaction(metaRawTx).send();
            if (ethSendTransaction.hasError()) {
                log.error("error:{}", ethSendTransaction.getError().getMessage());
                throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("接口异常"));
            }

            final TransactionDTO transactionDTO = new TransactionDTO();
            // The hash belongs to the broadcast wrapper, while the nonce, gas and fee fields
            // describe the inner signed transfer.
            transactionDTO.setTransactionHash(ethSendTransaction.getTransactionHash());
            transactionDTO.setNonce(nonce);
            transactionDTO.setGasLimit(gasLimit);
            transactionDTO.setGasPrice(fastGasPrice);
            transactionDTO.setTransferAmount(amount);
            transactionDTO.setTransactionFee(gasMaxUsedAmount);
            transactionDTO.setFromAddress(fromAddress);
            transactionDTO.setToAddress(toAddress);
            transactionDTO.setContractAddress(contractAddress);
            return transactionDTO;
        } catch (BusinessException e) {
            throw e;
        } catch (final Exception e) {
            log.error("error", e);
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("网络异常，请刷新重试"));
        }
    }

    /**
     * 自定义gas费率交易代币
     *
     * @param web3j           web3j
     * @param fromAddress     fromAddress
     * @param toAddress       toAddress
     * @param privateKey      privateKey
     * @param contractAddress contractAddress
     * @param amount          转账 代币数量
     * @param gasPriceRate    自定义的gas费率
     * @param chainId         chainId
     * @return TransactionDTO
     * @desc 定制化gas费率代币交易
     */
    public static TransactionDTO transferTokenSpecifyGasPriceRate(final Web3j web3j,
        final String fromAddress, final String toAddress, final String privateKey,
        final String contractAddress, final BigDecimal amount, final BigDecimal gasPriceRate,
        final long chainId) {
        // A token transfer like transferToken, but the gas price is the node price times
        // gasPriceRate, the key always goes through getPrivateKey, and gas is estimated without a
        // nonce or price.
        try {
            final BigDecimal tokenBalance = getTokenBalance(web3j, fromAddress, contractAddress);
            // if the amount is greater than token balance
            if (tokenBalance.compareTo(amount) < 0) {
                throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("代币余额不足"));
            }
            final List<Type> inputArgs = new ArrayList<>();
            inputArgs.add(new Address(toAddress));
            BigInteger decimals;
            if (ERC20_USDT.equals(contractAddress)) {
                decimals = new BigInteger("6");
            } else {
                decimals = getTokenDecimals(web3j, contractAddress);
            }
            final BigInteger bigAmount = amount.multiply(BigDecimal.TEN.pow(decimals.intValue()))
                .toBigInteger();
            inputArgs.add(new Uint256(bigAmount));
            final List<TypeReference<?>> outputArgs = new ArrayList<>();
            final String method = "transfer";
            final String funcABI = FunctionEncoder.encode(new Function(method, inputArgs, outputArgs));
            // The estimate is made before the price is scaled, and the rate does not affect the
            // gas limit.
            final BigInteger gasLimit = getEstimateGas(web3j, fromAddress, contractAddress, funcABI);
            // current network's fast gas price
            final BigInteger fastGasPrice = getGasPrice(web3j);
            // the customized gas price
            final BigInteger gasPrice = new BigDecimal(fastGasPrice).multiply(gasPriceRate)
                .toBigInteger();
            final BigInteger gasMaxUsed = gasPrice.multiply(gasLimit);
            final BigDecimal gasMaxUsedAmount = EthUnitUtils.weiToEth(gasMaxUsed);
            // must have enough gas
            final BigDecimal ethBalance = getBalance(web3j, fromAddress);
            // Only the fee is checked against the ether balance, using "<", so a balance exactly
            // equal to the scaled fee passes.
            if (ethBalance.compareTo(gasMaxUsedAmount) < 0) {
                throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("手续费不足"));
            }
            final ECKeyPair ecKeyPair = ECKeyPair.create(new BigInteger(getPrivateKey(privateKey), 16));
            final Credentials credentials = Credentials.create(ecKeyPair);
            // The nonce is the pending count read just before signing.
            final BigInteger nonce = getNonce(web3j, fromAddress);
            final RawTransaction rawTransaction = RawTransaction.createTransaction(nonce, gasPrice, gasLimit,
                contractAddress, BigInteger.ZERO, funcABI);
            final byte[] signedMessage = TransactionEncoder.signMessage(rawTransaction, chainId, credentials);
            final String hexValue = Numeric.toHexString(signedMessage);
            final EthSendTransaction ethSendTransaction = web3j.ethSendRawTransaction(hexValue).send();
            if (ethSendTransaction.hasError()) {
                log.error(" error:{}", ethSendTransaction.getError().getMessage());
                throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("接口异常"));
            }

            final TransactionDTO transactionDTO = new TransactionDTO();
            transactionDTO.setTransactionHash(ethSendTransaction.getTransactionHash());
            transactionDTO.setNonce(nonce);
            transactionDTO.setGasLimit(gasLimit);
            transactionDTO.setGasPrice(gasPrice);
            transactionDTO.setTransferAmount(amount);
            transactionDTO.setTransactionFee(gasMaxUsedAmount);
            transactionDTO.setFromAddress(fromAddress);
            transactionDTO.setToAddress(toAddress);
            transactionDTO.setContractAddress(contractAddress);
            return transactionDTO;
        } catch (BusinessException e) {
            throw e;
        } catch (final Exception e) {
            log.error(" error", e);
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("网络异常，请刷新重试"));
        }
    }

    /**
     * @param web3j           web3j
     * @param fromAddress     fromAddress
     * @param toAddress       toAddress
     * @param privateKey      privateKey
     * @param contractAddress contractAddress
     * @param amount          转账 代币数量
     * @param nonce           nonce
     * @param gasLimit        gasLimit
     * @param gasPrice        gasPrice 单位 wei
     * @param chainId         chainId
     * @return TransactionDTO
     * @desc 代币交易
     */
    public static TransactionDTO transferTokenByNonce(final Web3j web3j, final String fromAddress,
        final String toAddress, final String privateKey, final String contractAddress,
        final BigDecimal amount, final BigInteger nonce, final BigInteger gasLimit,
        final BigInteger gasPrice, final long chainId) {
        // A token transfer with the nonce, gas limit and gas price supplied by the caller. No
        // estimate is made, so a gas limit too low for the contract call shows up only when the
        // transaction executes on-chain.
        try {

            final BigDecimal tokenBalance = getTokenBalance(web3j, fromAddress, contractAddress);
            // if the amount is greater than token balance
            if (tokenBalance.compareTo(amount) < 0) {
                throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("代币余额不足"));
            }

            final List<Type> inputArgs = new ArrayList<>();
            inputArgs.add(new Address(toAddress));
            BigInteger decimals;
            if (ERC20_USDT.equals(contractAddress)) {
                decimals = new BigInteger("6");
            } else {
                decimals = getTokenDecimals(web3j, contractAddress);
            }
            // The same truncating scale-up as transferToken: amount × 10^decimals, with the
            // fraction dropped.
            final BigInteger bigAmount = amount.multiply(BigDecimal.TEN.pow(decimals.intValue()))
                .toBigInteger();
            inputArgs.add(new Uint256(bigAmount));
            final List<TypeReference<?>> outputArgs = new ArrayList<>();
            final String method = "transfer";
            final String funcABI = FunctionEncoder.encode(new Function(method, inputArgs, outputArgs));
            // The fee bound uses only the caller's values; the node is not asked for a price.
            final BigInteger gasMaxUsed = gasPrice.multiply(gasLimit);
            final BigDecimal gasMaxUsedAmount = EthUnitUtils.weiToEth(gasMaxUsed);
            // the wallet must have enough gas to pay for the fee of token transfer
            final BigDecimal ethBalance = getBalance(web3j, fromAddress);
            if (ethBalance.compareTo(gasMaxUsedAmount) < 0) {
                // if the account cannot pay for the gas
                throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("手续费不足"));
            }
            final ECKeyPair ecKeyPair = ECKeyPair.create(new BigInteger(getPrivateKey(privateKey), 16));
            final Credentials credentials = Credentials.create(ecKeyPair);
            // The caller's nonce is signed as passed, so the caller is responsible for ordering it
            // against this address's other transactions.
            final RawTransaction rawTransaction = RawTransaction.createTransaction(nonce, gasPrice, gasLimit,
                contractAddress, BigInteger.ZERO, funcABI);
            final byte[] signedMessage = TransactionEncoder.signMessage(rawTransaction, chainId, credentials);
            final String hexValue = Numeric.toHexString(signedMessage);
            final EthSendTransaction ethSendTransaction = web3j.ethSendRawTransaction(hexValue).send();

            if (ethSendTransaction.hasError()) {
                log.error("error:{}", ethSendTransaction.getError().getMessage());
                throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("接口异常"));
            }

            final TransactionDTO transactionDTO = new TransactionDTO();
            transactionDTO.setTransactionHash(ethSendTransaction.getTransactionHash());
            transactionDTO.setNonce(nonce);
            transactionDTO.setGasLimit(gasLimit);
            transactionDTO.setGasPrice(gasPrice);
            transactionDTO.setTransferAmount(amount);
            transactionDTO.setTransactionFee(gasMaxUsedAmount);
            transactionDTO.setFromAddress(fromAddress);
            transactionDTO.setToAddress(toAddress);
            transactionDTO.setContractAddress(contractAddress);
            return transactionDTO;
        } catch (BusinessException e) {
            throw e;
        } catch (final Exception e) {
            log.error("error", e);
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("网络异常，请刷新重试"));
        }
    }

    /**
     * @param web3j web3j
     * @return BigInteger
     * @desc 获取最新区块高度
     */
    public static BigInteger getBlockNumber(final Web3j web3j) {
        // Returns the latest block height reported by the node. This catch takes every Exception,
        // including the BusinessException raised for a JSON-RPC error, so callers always see the
        // network message; the node's text is only in the log.
        try {
            Request<?, EthBlockNumber> request = web3j.ethBlockNumber();
            request.setId(0);
            final EthBlockNumber ethBlockNumber = request.send();
            if (ethBlockNumber.hasError()) {
                log.error("error:{}", ethBlockNumber.getError().getMessage());
                throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("接口异常"));
            }
            // getBlockNumber decodes the hex quantity in the reply into a BigInteger.
            return ethBlockNumber.getBlockNumber();
        } catch (final Exception e) {
            log.error("error", e);
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("网络异常，请刷新重试"));
        }
    }

    /**
     * @param balance  balance
     * @param decimals 精度
     * @return BigDecimal
     * @desc 根据精度转换代币单位
     */
    public static BigDecimal getDecimalAmount(BigInteger balance, int decimals) {
        // The quotient is built exact at scale decimals, so HALF_UP never has to round. 1234567
        // with 6 gives 1.234567, while decimals 0 returns the value unchanged at scale 0.
        BigDecimal decimalBalance = new BigDecimal(balance);
        // A negative decimals value makes BigDecimal.pow throw ArithmeticException, and this
        // method does not catch it.
        decimalBalance = decimalBalance
                .divide(BigDecimal.TEN.pow(decimals), decimals,
                        RoundingMode.HALF_UP);
        return decimalBalance;
    }

    /**
     * @param web3j web3j
     * @return BigInteger
     * @Description Get the average Gas Price for a transaction
     */
    public static BigInteger getGasPrice(final Web3j web3j) {
        // eth_gasPrice returns the node's suggested price in wei. The ether transfer methods use
        // it directly or multiplied by a rate.
        try {
            Request<?, EthGasPrice> request = web3j.ethGasPrice();
            request.setId(0);
            final EthGasPrice ethGasPrice = request.send();
            // As in getBlockNumber, the catch below also takes this BusinessException and replaces
            // its message with the network one.
            if (ethGasPrice.hasError()) {
                log.error("error:{}", ethGasPrice.getError().getMessage());
                throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("接口异常"));
            }
            return ethGasPrice.getGasPrice();
        } catch (final Exception e) {
            log.error("error", e);
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("网络异常，请刷新重试"));
        }
    }

    /**
     * @param web3j       web3j
     * @param fromAddress fromAddress
     * @param toAddress   toAddress
     * @param data        contract data
     * @return BigInteger
     * @Description get the estimate gas
     */
    public static BigInteger getEstimateGas(final Web3j web3j, final String fromAddress, final String toAddress, final String data) {
        // Nonce, gas price and gas limit are left null so the node fills them in, and data may be
        // null for plain ether transfers. Unlike the 6-argument overload, a node error gives the
        // generic interface message.
        try {
            Transaction transaction = Transaction.createFunctionCallTransaction(fromAddress, null, null, null, toAddress, data);
            Request<?, EthEstimateGas> request = web3j.ethEstimateGas(transaction);
            request.setId(0);
            final EthEstimateGas ethEstimateGas = request.send();
            if (ethEstimateGas.hasError()) {
                log.error("error:{}", ethEstimateGas.getError().getMessage());
                throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("接口异常"));
            }
            // getAmountUsed is the node's gas estimate, decoded from hex. It is used directly as
            // the gas limit, with no margin added.
            return ethEstimateGas.getAmountUsed();
        } catch (BusinessException e) {
            throw e;
        } catch (final Exception e) {
            log.error("error", e);
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("网络异常，请刷新重试"));
        }
    }

    /**
     * @param web3j       web3j
     * @param fromAddress fromAddress
     * @param toAddress   toAddress
     * @param data        contract data
     * @param nonce       nonce
     * @param gasPrice    gasPrice
     * @return BigInteger
     * @Description get the estimate gas
     */
    public static BigInteger getEstimateGas(final Web3j web3j, final String fromAddress, final String toAddress,
        final String data, final BigInteger nonce, final BigInteger gasPrice) {
        // The same estimate, but with the nonce and gas price that the caller will sign, so the
        // node evaluates the call under those values.
        try {
            Transaction transaction = Transaction
                .createFunctionCallTransaction(fromAddress, nonce, gasPrice, null, toAddress, data);
            Request<?, EthEstimateGas> request = web3j.ethEstimateGas(transaction);
            request.setId(0);
            final EthEstimateGas ethEstimateGas = request.send();
            if (ethEstimateGas.hasError()) {
                log.error("error:{}", ethEstimateGas.getError().getMessage());
                // The node's own error text becomes the exception argument, so callers see why the
                // estimate was refused, for example a revert reason.
                throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args(ethEstimateGas.getError().getMessage()));
            }
            return ethEstimateGas.getAmountUsed();
        } catch (BusinessException e) {
            throw e;
        } catch (final Exception e) {
            log.error("error", e);
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("网络异常，请刷新重试"));
        }
    }

    /**
     * @param web3j   web3j
     * @param address address 地址
     * @Description: nonce
     */
    public static BigInteger getNonce(final Web3j web3j, final String address) {
        // Counts transactions at PENDING, which includes those still in the pool, so the number
        // returned is the next nonce to use for this address.
        try {
            Request<?, EthGetTransactionCount> request = web3j.ethGetTransactionCount(address, DefaultBlockParameterName.PENDING);
            request.setId(0);
            final EthGetTransactionCount ethGetTransactionCount = request.send();
            // As in getBlockNumber, the catch below takes this BusinessException and reports the
            // network message.
            if (ethGetTransactionCount.hasError()) {
                log.error("error:{}", ethGetTransactionCount.getError().getMessage());
                throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("接口异常"));
            }
            return ethGetTransactionCount.getTransactionCount();
        } catch (final Exception e) {
            log.error("error", e);
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("网络异常，请刷新重试"));
        }
    }

    /**
     * @param contractAddress contractAddress
     * @param web3j           web3j
     * @return String
     * @Description symbol
     */
    public static String getTokenSymbol(final Web3j web3j, final String contractAddress) {
        // The encoding is built outside the try, so only the blocking get() is guarded by the
        // checked-exception catch; a failure while encoding propagates unwrapped.
        final List<Type> inputParameters = new ArrayList<>();
        final List<TypeReference<?>> outputParameters = new ArrayList<>();

        // The output is declared as an ABI dynamic string, so the decoded value is a Java String.
        final TypeReference<Utf8String> typeReference = new TypeReference<Utf8String>() {
        };
        outputParameters.add(typeReference);

        final Function function = new Function("symbol", inputParameters, outputParameters);

        final String data = FunctionEncoder.encode(function);
        final Transaction transaction = Transaction.createEthCallTransaction(emptyAddress, contractAddress, data);
        try {
            // sendAsync().get() blocks like send(). Interruption and execution failures become the
            // network error.
            final EthCall ethCall = web3j.ethCall(transaction, DefaultBlockParameterName.PENDING).sendAsync().get();
            final List<Type> results = FunctionReturnDecoder.decode(ethCall.getValue(), function.getOutputParameters());
            if (CollectionUtils.isEmpty(results)) {
                throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("接口异常"));
            }
            // String.valueOf of the decoded value. An empty decode result was already turned into
            // the interface error above.
            return String.valueOf(results.get(0).getValue());
        } catch (final InterruptedException | ExecutionException e) {
            log.error("error", e);
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("网络异常，请刷新重试"));
        }
    }

    /**
     * @param contractAddress contractAddress
     * @param web3j           web3j
     * @return String
     * @Description token name
     */
    public static String getTokenName(final Web3j web3j, final String contractAddress) {

        // Same shape as getTokenSymbol with name() in place of symbol(): one string output,
        // emptyAddress as sender, query at PENDING.
        final List<Type> inputParameters = new ArrayList<>();
        final List<TypeReference<?>> outputParameters = new ArrayList<>();

        final TypeReference<Utf8String> typeReference = new TypeReference<Utf8String>() {
        };
        outputParameters.add(typeReference);

        final Function function = new Function("name", inputParameters, outputParameters);

        final String data = FunctionEncoder.encode(function);
        final Transaction transaction = Transaction.createEthCallTransaction(emptyAddress, contractAddress, data);

        // Declared before the try and assigned inside it; it is used only within the try.
        final EthCall ethCall;
        try {
            ethCall = web3j.ethCall(transaction, DefaultBlockParameterName.PENDING).sendAsync().get();
            final List<Type> results = FunctionReturnDecoder.decode(ethCall.getValue(), function.getOutputParameters());
            if (CollectionUtils.isEmpty(results)) {
                throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("接口异常"));
            }
            return String.valueOf(results.get(0).getValue());
        } catch (final InterruptedException | ExecutionException e) {
            log.error("error", e);
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("网络异常，请刷新重试"));
        }
    }

    /**
     * @param web3j  web3j
     * @param txHash transaction hash
     * @return Transaction
     * @Description get transaction info
     */
    public static org.web3j.protocol.core.methods.response.Transaction getTransaction(final Web3j web3j, final String txHash) {
        // Looks up a transaction by hash. getResult is null when the node returns a null result,
        // for example for an unknown hash, and that null is returned to the caller.
        try {
            Request<?, EthTransaction> request = web3j.ethGetTransactionByHash(txHash);
            request.setId(0);
            final EthTransaction ethTransaction = request.send();
            // The generic catch below also takes this BusinessException, so a node error appears
            // to callers as the network message.
            if (ethTransaction.hasError()) {
                log.error("error:{}", ethTransaction.getError().getMessage());
                throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("接口异常"));
            }
            return ethTransaction.getResult();
        } catch (final Exception e) {
            log.error("error", e);
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("网络异常，请刷新重试"));
        }
    }

    /**
     * @param web3j  web3j
     * @param txHash transaction hash
     * @return TransactionReceipt
     * @Description: get the transaction receipt
     */
    public static TransactionReceipt getTransactionReceipt(final Web3j web3j, final String txHash) {
        // Fetches a receipt by hash. The result is null while the transaction is still pending or
        // when the hash is unknown, and callers must allow for that.
        try {
            Request<?, EthGetTransactionReceipt> request = web3j.ethGetTransactionReceipt(txHash);
            request.setId(0);
            final EthGetTransactionReceipt transactionReceipt = request.send();
            if (transactionReceipt.hasError()) {
                log.error("error:{}", transactionReceipt.getError().getMessage());
                throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("接口异常"));
            }
            // A non-null receipt carries the gas actually used, which can be compared with the
            // upper-bound fee kept in TransactionDTO.
            return transactionReceipt.getResult();
        } catch (final Exception e) {
            log.error("error", e);
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("网络异常，请刷新重试"));
        }
    }

    /**
     * @param web3j web3j
     * @param number number 区块高度
     * @return Block
     * @Description get block info by blockNumber
     */
    public static EthBlock.Block getBlockByNumber(final Web3j web3j, final BigInteger number) {

        try {
            // The true flag asks for full transaction objects in the block rather than only their
            // hashes.
            Request<?, EthBlock> request = web3j.ethGetBlockByNumber(DefaultBlockParameter.valueOf(number), true);
            request.setId(0);
            final EthBlock ethBlock = request.send();
            if (ethBlock.hasError()) {
                log.error("error:{}", ethBlock.getError().getMessage());
                throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("接口异常"));
            }
            // getResult is returned as it is, which may be null when the node has no block at that
            // height.
            return ethBlock.getResult();
        } catch (final Exception e) {
            log.error("error", e);
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("网络异常，请刷新重试"));
        }
    }

    /**
     * @param contractAddress contractAddress
     * @param web3j           web3j
     * @return BigDecimal
     * @desc 获取总供应量
     */
    public static BigDecimal getTokenTotalSupply(final Web3j web3j, final String contractAddress) {
        // Calls totalSupply() and scales the raw uint256 by the token's decimals, using the same
        // zero shortcut and fixed-decimals rule as getTokenBalance.
        final List<Type> inputParameters = new ArrayList<>();
        final List<TypeReference<?>> outputParameters = new ArrayList<>();

        final TypeReference<Uint256> typeReference = new TypeReference<Uint256>() {
        };
        outputParameters.add(typeReference);

        final Function function = new Function("totalSupply", inputParameters, outputParameters);
        final String data = FunctionEncoder.encode(function);
        final Transaction transaction = Transaction.createEthCallTransaction(emptyAddress, contractAddress, data);
        try {
            final EthCall ethCall = web3j.ethCall(transaction, DefaultBlockParameterName.PENDING).sendAsync().get();
            final List<Type> results = FunctionReturnDecoder.decode(ethCall.getValue(), function.getOutputParameters());
            if (CollectionUtils.isEmpty(results)) {
                throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("接口异常"));
            }
            final BigInteger tokenTotalSupply = (BigInteger) results.get(0).getValue();
            // A zero supply returns BigDecimal.ZERO before any decimals query is made.
            if (BigInteger.ZERO.compareTo(tokenTotalSupply) == 0) {
                return BigDecimal.ZERO;
            }
            BigInteger decimals;
            if (ERC20_USDT.equals(contractAddress)) {
                decimals = new BigInteger("6");
            } else {
                decimals = getTokenDecimals(web3j, contractAddress);
            }
            // Example: raw 1000000000000 with 6 decimals gives 1000000.000000.
            return getDecimalAmount(tokenTotalSupply, decimals.intValue());
        } catch (final InterruptedException | ExecutionException e) {
            log.error("error", e);
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("网络异常，请刷新重试"));
        }
    }

    /**
     * @param fromAddress     address 地址
     * @param toAddress       address 地址
     * @param contractAddress 合约地址
     * @param web3j           web3j连接
     * @return BigInteger
     * @description 授权额度查询
     */
    public static BigInteger getAllowanceAmount(final Web3j web3j, final String fromAddress, final String toAddress, final String contractAddress) {
        // Calls allowance(owner, spender) and returns the raw uint256 without scaling by decimals,
        // unlike getTokenBalance. The decode result is not checked for emptiness, so an empty list
        // fails at get(0) and is reported through the catch as a network error.
        try {
            final List<Type> inputParameters = new ArrayList<>();
            // input参数为用户地址, 授权方
            inputParameters.add(new Address(fromAddress));
            // input参数为用户地址, 被授权方
            inputParameters.add(new Address(toAddress));

            // output参数为uint256
            final List<TypeReference<?>> outputs = new ArrayList<>();
            final TypeReference<Uint256> typeReference = new TypeReference<Uint256>() {
            };
            outputs.add(typeReference);

            final Function function = new Function("allowance", inputParameters, outputs);
            final String data = FunctionEncoder.encode(function);
            // The owner is also the sender of the read-only call; no signature is involved.
            final Transaction transaction = Transaction.createEthCallTransaction(fromAddress, contractAddress, data);
            final EthCall ethCall = web3j.ethCall(transaction, DefaultBlockParameterName.PENDING).send();
            final List<Type> result = FunctionReturnDecoder.decode(ethCall.getValue(), function.getOutputParameters());
            return (BigInteger) result.get(0).getValue();
        } catch (final Exception e) {
            log.error("getAllowanceBalance error", e);
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("网络异常，请刷新重试"));
        }
    }

    /**
     * 获取私钥
     *
     * @param keystorePath keystorePath
     * @param pwd          password
     * @return String
     */
    public static String getPrivateKey(final String keystorePath, final String pwd) {
        // Decrypts a keystore file with the password and returns the private key as hex without a
        // prefix. A wrong password or unreadable file becomes the keystore-error
        // BusinessException.
        try {
            Credentials credentials = WalletUtils.loadCredentials(pwd, keystorePath);
            ECKeyPair keypair = credentials.getEcKeyPair();
            // Padding to 64 hex characters keeps leading zero bytes; a key whose top byte is zero
            // still yields 64 characters, with a leading "00".
            return Numeric.toHexStringNoPrefixZeroPadded(keypair.getPrivateKey(), 64);
        } catch (CipherException | IOException e) {
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("获取私钥异常，请检查keystore文件"));
        }
    }

    /**
     * Runs the stored value through Encrypt64.decodePrivateKey, then removes a leading "0x", so
     * the result can be parsed as base-16 hex. Only a lower-case "0x" prefix is removed.
     */
    public static String getPrivateKey(final String privateKey) {
        final String newPrivateKey = Encrypt64.decodePrivateKey(privateKey);
        return newPrivateKey.startsWith("0x") ? newPrivateKey.substring(2) : newPrivateKey;
    }

    /**
     * Removes only a leading "0x" and does no other decoding. In the transfer methods, this is the
     * branch taken when decode is false.
     */
    public static String getPrivateKeyWithDecode(final String privateKey) {
        return privateKey.startsWith("0x") ? privateKey.substring(2) : privateKey;
    }
}
