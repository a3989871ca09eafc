/*
 * Gives callers one object for a Tron node: balances, TRX and TRC20 transfers, bandwidth and
 * energy delegation, freezing, and reading blocks and transactions into TransactionDTO. It keeps
 * two clients. One is a gRPC ApiWrapper built lazily from the endpoint, key and api-key fields.
 * The other is a Web3j JSON-RPC client over rpcUrl, used for energy estimates, the energy price
 * and block hashes. Each transfer turns a private key into a KeyPair, has the node build the
 * transaction, signs it, and compares the sender's remaining bandwidth and energy with an
 * estimate; it then charges, refuses or delegates before broadcasting. Amounts are BigDecimal
 * whole units, scaled by ten to the token's decimals for the chain, and every outer try lets
 * BusinessException through and wraps all other exceptions as BLOCKCHAIN_CALL_FAILED.
 */
package com.fennotix.mirror.blockchain.tron;

import com.google.common.collect.Lists;
import com.google.protobuf.ByteString;
import com.fennotix.mirror.basic.common.code.CommonStatusCode;
import com.fennotix.mirror.basic.common.util.DateUtils;
import com.fennotix.mirror.basic.web.exception.BusinessException;
import com.fennotix.mirror.blockchain.dto.TransactionDTO;
import com.fennotix.mirror.blockchain.tron.util.Base58;
import com.fennotix.mirror.blockchain.tron.util.TronUtil;
import com.fennotix.mirror.blockchain.util.Encrypt64;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Getter;
import okhttp3.OkHttpClient;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.tron.trident.abi.TypeReference;
import org.tron.trident.abi.datatypes.Address;
import org.tron.trident.abi.datatypes.Bool;
import org.tron.trident.abi.datatypes.Function;
import org.tron.trident.abi.datatypes.generated.Uint256;
import org.tron.trident.api.GrpcAPI;
import org.tron.trident.core.ApiWrapper;
import org.tron.trident.core.contract.Contract;
import org.tron.trident.core.contract.Trc20Contract;
import org.tron.trident.core.key.KeyPair;
import org.tron.trident.core.transaction.TransactionBuilder;
import org.tron.trident.crypto.SECP256K1;
import org.tron.trident.proto.Chain;
import org.tron.trident.proto.Common;
import org.tron.trident.proto.Response;
import org.tron.trident.utils.Base58Check;
import org.web3j.abi.FunctionEncoder;
import org.web3j.protocol.Web3j;
import org.web3j.protocol.core.DefaultBlockParameter;
import org.web3j.protocol.core.Request;
import org.web3j.protocol.core.methods.request.Transaction;
import org.web3j.protocol.core.methods.response.EthBlock;
import org.web3j.protocol.core.methods.response.EthEstimateGas;
import org.web3j.protocol.core.methods.response.EthGasPrice;
import org.web3j.protocol.http.HttpService;

/**
 * Instances are made through the Lombok builder, which sets the connection fields. The generated
 * getters return fields exactly as stored, so getApiWrapper() and getWeb3j() can return null
 * before first use. Call apiWrapper() or web3j() to get a ready client.
 */
@Getter
@Builder
public class TronWallet implements ITronWallet {

    private static final Logger log = LoggerFactory.getLogger(TronWallet.class);
    /**
     * Compared by string equality with the contractAddress argument in the balance, transfer and
     * fee methods. On a match, decimals are fixed at 6 and the contract's decimals() call is
     * skipped. Any other address costs one extra contract call per use.
     */
    public static final String TRC20_USDT = "TR7NHqjeKQxGTCi8q8ZY4pL8otSzgjLj6t";
    /**
     * okhttp
     */
    public OkHttpClient okHttpClient;

    /**
     * rpc
     */
    private String rpcUrl;

    /**
     * 公网节点
     */
    private String grpcEndpoint;

    /**
     * 可信节点
     */
    private String grpcEndpointSolidity;

    /**
     * ApiWrapper使用的私钥
     */
    private String hexPrivateKey;

    /**
     * tron
     */
    private String apiKey;

    /**
     * usdt合约地址
     */
    private String contractAddressUsdt;

    /**
     * Either supplied through the builder or created on the first apiWrapper() call. After that,
     * every gRPC call on this instance shares the same wrapper.
     */
    private ApiWrapper apiWrapper;

    /**
     * Either supplied through the builder or created on the first web3j() call. It serves the
     * JSON-RPC calls: energy estimate, energy price and block hash.
     */
    private Web3j web3j;

    /**
     * Scale between whole TRX and the integer amounts the node uses. For example, 1.5 TRX becomes
     * 1.5 × 10^6 = 1500000, and a node balance of 2500000 reads back as 2.500000. Every fee, in
     * TRX or token transfers alike, is converted with this scale.
     */
    public static final int TRX_DECIMALS = 6;

    /**
     * Builds the wrapper from grpcEndpoint, grpcEndpointSolidity, hexPrivateKey and apiKey on the
     * first call, then returns the cached instance. The builder values in force at that first call
     * are the only ones the wrapper ever sees.
     */
    public ApiWrapper apiWrapper() {
        if (apiWrapper == null) {
            apiWrapper = new ApiWrapper(grpcEndpoint, grpcEndpointSolidity, hexPrivateKey, apiKey);
        }
        return apiWrapper;
    }

    /**
     * Closes the gRPC wrapper when the garbage collector finalizes this object. It goes through
     * apiWrapper(), so an instance that never made a gRPC call creates a wrapper here only to
     * close it.
     */
    @Override
    protected void finalize() throws Throwable {
        apiWrapper().close();
        super.finalize();
    }

    /**
     * Builds the JSON-RPC client over rpcUrl on first use, sending its HTTP traffic through the
     * configured okHttpClient. The client is cached for later calls.
     */
    public Web3j web3j() {
        if (web3j == null) {
            web3j = Web3j.build(new HttpService(rpcUrl, okHttpClient));
        }
        return web3j;
    }

    /**
     * A blank contract address (null, empty or whitespace) selects the native TRX balance.
     * Anything else is treated as a TRC20 contract and read through balanceOf.
     */
    @Override
    public BigDecimal getBalance(String address, String contractAddress) {
        if (StringUtils.isBlank(contractAddress)) {
            // TRX余额
            return getBalance(address);
        }
        return getTrc20TokenBalance(address, contractAddress);
    }

    @Override
    public BigDecimal getBalance(String address) {
        // The node returns the balance as a long in units of 10^-6 TRX. getDecimalAmount turns it
        // into a BigDecimal with six fraction digits, so 2500000 becomes 2.500000.
        try {
            long balance = apiWrapper().getAccountBalance(address);
            return getDecimalAmount(BigInteger.valueOf(balance), TRX_DECIMALS);
        } catch (BusinessException e) {
            // A BusinessException passes through unchanged, so its specific message reaches the
            // caller. The next catch logs any other failure and replaces it with the generic
            // network message. The same pair of catches repeats in the methods below.
            throw e;
        } catch (Exception e) {
            log.error("error", e);
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("网络异常，请刷新重试"));
        }
    }

    @Override
    public BigDecimal getTrc20TokenBalance(String address, String contractAddress) {
        try {
            log.info("address:{}", address);
            log.info("contractAddress:{}", contractAddress);
            Contract contract = apiWrapper().getContract(contractAddress);
            // The wrapper loads the contract definition, and the Trc20Contract uses the queried
            // address as its caller for the read-only balanceOf and decimals calls.
            Trc20Contract trc20Contract = new Trc20Contract(contract, address, apiWrapper());
            BigInteger balance = trc20Contract.balanceOf(address);
            BigInteger decimals;
            if (TRC20_USDT.equals(contractAddress)) {
                // USDT精度是6
                decimals = new BigInteger("6");
            } else {
                decimals = trc20Contract.decimals();
            }
            return getDecimalAmount(balance, decimals.intValue());
        } catch (BusinessException e) {
            throw e;
        } catch (Exception e) {
            log.error("error", e);
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("网络异常，请刷新重试"));
        }
    }

    /**
     * Same as the five-argument form with decode set to true, so the key is always decrypted
     * through getPrivateKey before use.
     */
    @Override
    public TransactionDTO transferTrx(String fromAddress, String toAddress, String privateKey, BigDecimal amount) {
        return transferTrx(fromAddress, toAddress, privateKey, amount, true);
    }

    @Override
    public TransactionDTO transferTrx(String fromAddress, String toAddress, String privateKey, BigDecimal amount, boolean decode) {
        try {
            BigDecimal accountBalance = getBalance(fromAddress);
            if (accountBalance.compareTo(amount) < 0) {
                throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("代币余额不足"));
            }
            // Whichever way it arrives, the key text is parsed as base 16. A non-hex string throws
            // NumberFormatException, which the outer catch reports as the network error.
            SECP256K1.PrivateKey cryptoPrivateKey = SECP256K1.PrivateKey.create(new BigInteger((decode ? getPrivateKey(privateKey) : privateKey), 16));
            KeyPair keyPair = new KeyPair(SECP256K1.KeyPair.create(cryptoPrivateKey));
            // The amount is scaled to 10^-6 units, and longValue drops any digits past the sixth
            // decimal. For example, 1.2345678 becomes 1234567, so only 1.234567 TRX is sent.
            Response.TransactionExtention transactionExtention = apiWrapper().transfer(fromAddress, toAddress, amount.multiply(BigDecimal.TEN.pow(TRX_DECIMALS)).longValue());
            // 签名
            Chain.Transaction transaction = apiWrapper().signTransaction(transactionExtention, keyPair);
            // 预估网络消耗
            long netNeeded = transaction.toBuilder().clearRet().build().getSerializedSize() + 64;
            // 获取账户的资源值
            Response.AccountResourceMessage addressResource = getAddressResource(fromAddress);
            // Available bandwidth is the staked limit plus the free allowance, minus what has been
            // used of each. For example, limits of 0 and 600 with 350 free used leave 250.
            long addressNet = addressResource.getNetLimit() + addressResource.getFreeNetLimit();
            long addressNetUsed = addressResource.getNetUsed() + addressResource.getFreeNetUsed();
            long remainNet = addressNet - addressNetUsed;
            // 扣除TRX数量
            long fee = 0;
            // Bandwidth is all or nothing: if the remainder cannot cover the transaction, the
            // whole netNeeded is priced at 1000 units per byte. For example, 268 bytes gives
            // 268000 units, which is 0.268000 TRX. If it can cover the transaction, the fee stays
            // 0.
            if (remainNet < netNeeded) {
                fee += netNeeded * 1000;
            }
            BigDecimal feeAmount = getDecimalAmount(BigInteger.valueOf(fee), TRX_DECIMALS);
            // The first balance check covered only the amount. This one adds the bandwidth fee.
            // Both checks run before broadcast, so a refused transfer never reaches the network
            // even though it was already signed.
            if (accountBalance.compareTo(feeAmount.add(amount)) < 0) {
                throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("手续费不足"));
            }
            // 广播，返回txid
            String txHash = apiWrapper().broadcastTransaction(transaction);
            // The transfer has already been broadcast at this point. The fee recorded is the local
            // estimate, not the node's receipt.
            TransactionDTO transactionDTO = new TransactionDTO();
            transactionDTO.setTransactionHash(txHash);
            transactionDTO.setTransferAmount(amount);
            transactionDTO.setTransactionFee(feeAmount);
            transactionDTO.setRemainNet(remainNet);
            transactionDTO.setNetNeeded(netNeeded);
            transactionDTO.setFromAddress(fromAddress);
            transactionDTO.setToAddress(toAddress);
            transactionDTO.setTransactionFee(feeAmount);
            return transactionDTO;
        } catch (BusinessException e) {
            throw e;
        } catch (Exception e) {
            log.error("error", e);
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("网络异常，请刷新重试"));
        }
    }

    @Override
    public TransactionDTO transferTrxWithFee(String fromAddress, String toAddress, String privateKey, BigDecimal amount) {
        try {
            BigDecimal accountBalance = getBalance(fromAddress);
            if (accountBalance.compareTo(amount) < 0) {
                throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("代币余额不足"));
            }
            SECP256K1.PrivateKey cryptoPrivateKey = SECP256K1.PrivateKey.create(new BigInteger(getPrivateKey(privateKey), 16));
            KeyPair keyPair = new KeyPair(SECP256K1.KeyPair.create(cryptoPrivateKey));
            Response.TransactionExtention transactionExtention = apiWrapper().transfer(fromAddress, toAddress, amount.multiply(BigDecimal.TEN.pow(TRX_DECIMALS)).longValue());
            // 签名
            Chain.Transaction transaction = apiWrapper().signTransaction(transactionExtention, keyPair);
            // 预估网络消耗
            long netNeeded = transaction.toBuilder().clearRet().build().getSerializedSize() + 64;
            // 获取账户的资源值
            Response.AccountResourceMessage addressResource = getAddressResource(fromAddress);
            long addressNet = addressResource.getNetLimit() + addressResource.getFreeNetLimit();
            long addressNetUsed = addressResource.getNetUsed() + addressResource.getFreeNetUsed();
            long remainNet = addressNet - addressNetUsed;
            // 扣除TRX数量
            long fee = 0;
            if (remainNet < netNeeded) {
                fee += netNeeded * 1000;
            }
            BigDecimal feeAmount = getDecimalAmount(BigInteger.valueOf(fee), TRX_DECIMALS);
            if (accountBalance.compareTo(feeAmount.add(amount)) < 0) {
                throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("手续费不足"));
            }
            return transferTrx(fromAddress, toAddress, privateKey, amount);
        } catch (BusinessException e) {
            throw e;
        } catch (Exception e) {
            log.error("error", e);
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("网络异常，请刷新重试"));
        }
    }

    @Override
    public TransactionDTO transferTrxWithDelegate(String fromAddress, String toAddress, String privateKey, BigDecimal amount, String delegateAddress, String delegatePrivateKey) {
        try {
            BigDecimal accountBalance = getBalance(fromAddress);
            if (accountBalance.compareTo(amount) < 0) {
                throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("代币余额不足"));
            }
            SECP256K1.PrivateKey cryptoPrivateKey = SECP256K1.PrivateKey.create(new BigInteger(getPrivateKey(privateKey), 16));
            KeyPair keyPair = new KeyPair(SECP256K1.KeyPair.create(cryptoPrivateKey));
            Response.TransactionExtention transactionExtention = apiWrapper().transfer(fromAddress, toAddress, amount.multiply(BigDecimal.TEN.pow(TRX_DECIMALS)).longValue());
            // 签名
            Chain.Transaction transaction = apiWrapper().signTransaction(transactionExtention, keyPair);
            // 预估网络消耗
            long netNeeded = transaction.toBuilder().clearRet().build().getSerializedSize() + 64;
            // 获取账户的资源值
            Response.AccountResourceMessage addressResource = getAddressResource(fromAddress);
            long addressNet = addressResource.getNetLimit() + addressResource.getFreeNetLimit();
            long addressNetUsed = addressResource.getNetUsed() + addressResource.getFreeNetUsed();
            long remainNet = addressNet - addressNetUsed;
            // Maps each delegation transaction hash to the whole TRX staked for it. The map stays
            // empty when no delegation was needed.
            Map<String, BigDecimal> delegateInfo = new HashMap<>();
            if (remainNet < netNeeded) {
                // Computes bandwidth per staked TRX as totalNetLimit / totalNetWeight, floored to
                // 6 places. The needed bytes are divided by that ratio and rounded up to whole
                // TRX. For example, 43200000000 / 20000000000 = 2.16, and 300 bytes / 2.16 =
                // 138.88, which rounds up to 139 TRX. A ratio that floors to zero, or a zero
                // weight, throws ArithmeticException, which becomes the network error.
                BigDecimal needFreezeTrx = BigDecimal.valueOf(netNeeded).divide(BigDecimal.valueOf(addressResource.getTotalNetLimit()).divide(BigDecimal.valueOf(addressResource.getTotalNetWeight()), 6, RoundingMode.FLOOR), 0, RoundingMode.CEILING);
                // The staked TRX is scaled to 10^-6 units (139 becomes 139000000), and bandwidth
                // is delegated to fromAddress without a lock. delegateResource decrypts the
                // delegate key itself.
                String delegateTxHash = delegateResource(delegateAddress, delegatePrivateKey, needFreezeTrx.multiply(BigDecimal.TEN.pow(TRX_DECIMALS)).longValue(), Common.ResourceCode.BANDWIDTH.getNumber(), fromAddress, false);
                delegateInfo.put(delegateTxHash, needFreezeTrx);
            }
            // transferTrx fetches resources again, so the delegated bandwidth is counted if the
            // node already reflects it. Otherwise a burn fee may still be estimated and checked.
            TransactionDTO transactionDTO = transferTrx(fromAddress, toAddress, privateKey, amount);
            transactionDTO.setDelegateTxHashAmount(delegateInfo);
            return transactionDTO;
        } catch (BusinessException e) {
            throw e;
        } catch (Exception e) {
            log.error("error", e);
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("网络异常，请刷新重试"));
        }
    }

    @Override
    public TransactionDTO transferTrxWithResource(String fromAddress, String toAddress, String privateKey, BigDecimal amount) {
        try {
            BigDecimal accountBalance = getBalance(fromAddress);
            if (accountBalance.compareTo(amount) < 0) {
                throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("代币余额不足"));
            }
            SECP256K1.PrivateKey cryptoPrivateKey = SECP256K1.PrivateKey.create(new BigInteger(getPrivateKey(privateKey), 16));
            KeyPair keyPair = new KeyPair(SECP256K1.KeyPair.create(cryptoPrivateKey));
            Response.TransactionExtention transactionExtention = apiWrapper().transfer(fromAddress, toAddress, amount.multiply(BigDecimal.TEN.pow(TRX_DECIMALS)).longValue());
            // 签名
            Chain.Transaction transaction = apiWrapper().signTransaction(transactionExtention, keyPair);
            // 预估网络消耗
            long netNeeded = transaction.toBuilder().clearRet().build().getSerializedSize() + 64;
            // 获取账户的资源值
            Response.AccountResourceMessage addressResource = getAddressResource(fromAddress);
            long addressNet = addressResource.getNetLimit() + addressResource.getFreeNetLimit();
            long addressNetUsed = addressResource.getNetUsed() + addressResource.getFreeNetUsed();
            long remainNet = addressNet - addressNetUsed;
            if (remainNet < netNeeded) {
                throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("带宽不足,剩余带宽" + remainNet + ",需要带宽:" + netNeeded));
            }
            return transferTrx(fromAddress, toAddress, privateKey, amount);
        } catch (BusinessException e) {
            throw e;
        } catch (Exception e) {
            log.error("error", e);
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("网络异常，请刷新重试"));
        }
    }

    @Override
    public TransactionDTO transferTrc20(String fromAddress, String toAddress, String privateKey, BigDecimal amount, String contractAddress) {
        try {
            SECP256K1.PrivateKey cryptoPrivateKey = SECP256K1.PrivateKey.create(new BigInteger(getPrivateKey(privateKey), 16));
            KeyPair keyPair = new KeyPair(SECP256K1.KeyPair.create(cryptoPrivateKey));
            Contract contract = apiWrapper().getContract(contractAddress);
            Trc20Contract trc20Contract = new Trc20Contract(contract, fromAddress, apiWrapper());
            // The token amount is encoded as amount × 10^decimals, truncated to an integer by
            // toBigInteger. For example, 10.5 with 6 decimals gives 10500000, and digits past the
            // token's precision are dropped.
            BigInteger decimals;
            if (TRC20_USDT.equals(contractAddress)) {
                decimals = new BigInteger("6");
            } else {
                decimals = trc20Contract.decimals();
            }
            // 创建智能合约函数
            Function transfer = new Function("transfer",
                    Arrays.asList(new Address(toAddress),
                            new Uint256(amount.multiply(BigDecimal.TEN.pow(decimals.intValue())).toBigInteger())),
                    Arrays.asList(new TypeReference<Bool>() {
                    }));

            // The sender and contract addresses are passed in Base58Check form. The contract
            // address comes from the loaded Contract, not from the argument string.
            TransactionBuilder builder = apiWrapper()
                    .triggerCall(Base58Check.bytesToBase58(ApiWrapper.parseAddress(fromAddress).toByteArray()),
                            Base58Check.bytesToBase58(trc20Contract.getCntrAddr().toByteArray()), transfer);
            // 设置手续费上限，避免能量不足情况下，消耗过量的TRX
            builder.setFeeLimit(50000000L);
            // 打包并签名
            Chain.Transaction signedTxn = apiWrapper().signTransaction(builder.build(), keyPair);
            TransactionDTO transactionDTO = new TransactionDTO();
            // Stays false unless the whole estimate below completes. Any exception inside the
            // inner try, including a BusinessException from the energy estimate or price lookups,
            // is only logged, and the transfer still goes out.
            boolean feeInsufficient = false;
            try {
                long fee = 0L;
                // The energy estimate comes from a JSON-RPC eth_estimateGas call on a transfer
                // with the same recipient and scaled amount.
                BigInteger estimateEnergyUsed = estimateEnergyUsed(fromAddress, toAddress, amount, contractAddress, decimals);
                // 预估网络消耗
                long netNeeded = signedTxn.toBuilder().clearRet().build().getSerializedSize() + 64L;
                // 获取账户的资源值
                Response.AccountResourceMessage addressResource = getAddressResource(fromAddress);
                long addressNet = addressResource.getNetLimit() + addressResource.getFreeNetLimit();
                long addressNetUsed = addressResource.getNetUsed() + addressResource.getFreeNetUsed();
                long remainNet = addressNet - addressNetUsed;
                if (remainNet < netNeeded) {
                    fee += netNeeded * 1000;
                }
                // Energy has no free allowance, so only the staked limit minus the energy used
                // counts.
                long remainEnergy = addressResource.getEnergyLimit() - addressResource.getEnergyUsed();
                if (remainEnergy < estimateEnergyUsed.longValue()) {
                    // 扣除TRX数量
                    BigInteger energyPrice = getEnergyPrice();
                    // Only the shortfall is charged, at the price per energy returned by
                    // eth_gasPrice. For example, an estimate of 65000 against 15000 remaining at a
                    // price of 420 gives 420 × 50000 = 21000000 units, which is 21 TRX.
                    long burnTrx = energyPrice.longValue() * (estimateEnergyUsed.longValue() - remainEnergy);
                    fee += burnTrx;
                }
                BigDecimal feeAmount = getDecimalAmount(BigInteger.valueOf(fee), TRX_DECIMALS);
                transactionDTO.setTransactionFee(feeAmount);
                transactionDTO.setRemainNet(remainNet);
                transactionDTO.setNetNeeded(netNeeded);
                // 检查余额是否足够支付手续费，且手续费不超过上限
                BigDecimal accountBalance = getBalance(fromAddress);
                // Counts as insufficient when the TRX balance is below the fee, or when the fee
                // exceeds 20000000 units (20 TRX at six decimals). The 21000000 example above
                // would therefore be refused even with a large balance.
                feeInsufficient = accountBalance.compareTo(feeAmount) < 0 || fee > 20000000L;
            } catch (Exception e) {
                // 手续费计算失败时只记录日志，不阻断转账
                log.warn("手续费计算", e);
            }
            // Thrown outside the inner try, so this refusal does reach the caller, through the
            // outer BusinessException catch.
            if (feeInsufficient) {
                throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("手续费不足"));
            }
            // 广播
            String txHash = apiWrapper().broadcastTransaction(signedTxn);
            transactionDTO.setTransactionHash(txHash);
            transactionDTO.setTransferAmount(amount);
            transactionDTO.setFromAddress(fromAddress);
            transactionDTO.setToAddress(toAddress);
            transactionDTO.setContractAddress(contractAddress);
            return transactionDTO;
        } catch (BusinessException e) {
            throw e;
        } catch (Exception e) {
            log.error("error", e);
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("网络异常，请刷新重试"));
        }
    }

    @Override
    public TransactionDTO transferTrc20WithResource(String fromAddress, String toAddress, String privateKey, BigDecimal amount, String contractAddress) {
        return transferTrc20WithResource(fromAddress, toAddress, privateKey, amount, contractAddress, true);
    }

    @Override
    public TransactionDTO transferTrc20WithResource(String fromAddress, String toAddress, String privateKey, BigDecimal amount, String contractAddress, boolean decode) {
        try {
            SECP256K1.PrivateKey cryptoPrivateKey = SECP256K1.PrivateKey.create(new BigInteger((decode ? getPrivateKey(privateKey) : privateKey), 16));
            KeyPair keyPair = new KeyPair(SECP256K1.KeyPair.create(cryptoPrivateKey));
            Contract contract = apiWrapper().getContract(contractAddress);
            Trc20Contract trc20Contract = new Trc20Contract(contract, fromAddress, apiWrapper());
            BigInteger decimals;
            if (TRC20_USDT.equals(contractAddress)) {
                decimals = new BigInteger("6");
            } else {
                decimals = trc20Contract.decimals();
            }
            // 创建智能合约函数
            Function transfer = new Function("transfer",
                    Arrays.asList(new Address(toAddress),
                            new Uint256(amount.multiply(BigDecimal.TEN.pow(decimals.intValue())).toBigInteger())),
                    Arrays.asList(new TypeReference<Bool>() {
                    }));

            TransactionBuilder builder = apiWrapper()
                    .triggerCall(Base58Check.bytesToBase58(ApiWrapper.parseAddress(fromAddress).toByteArray()),
                            Base58Check.bytesToBase58(trc20Contract.getCntrAddr().toByteArray()), transfer);
            // 设置手续费上限，避免能量不足情况下，消耗过量的TRX
            builder.setFeeLimit(50000000L);
            // 打包并签名
            Chain.Transaction signedTxn = apiWrapper().signTransaction(builder.build(), keyPair);
            TransactionDTO transactionDTO = new TransactionDTO();
            // 预估网络消耗
            long netNeeded = signedTxn.toBuilder().clearRet().build().getSerializedSize() + 64;
            BigInteger estimateEnergyUsed = estimateEnergyUsed(fromAddress, toAddress, amount, contractAddress, decimals);
            // 获取账户的资源值
            Response.AccountResourceMessage addressResource = getAddressResource(fromAddress);
            long addressNet = addressResource.getNetLimit() + addressResource.getFreeNetLimit();
            long addressNetUsed = addressResource.getNetUsed() + addressResource.getFreeNetUsed();
            long remainNet = addressNet - addressNetUsed;
            long remainEnergy = addressResource.getEnergyLimit() - addressResource.getEnergyUsed();
            transactionDTO.setRemainNet(remainNet);
            transactionDTO.setNetNeeded(netNeeded);
            transactionDTO.setRemainEnergy(remainEnergy);
            transactionDTO.setEnergyNeeded(estimateEnergyUsed.longValue());
            // The resource figures are stored on the DTO before this check, but when it throws,
            // the DTO is discarded with the exception.
            if (remainEnergy < estimateEnergyUsed.longValue()) {
                throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("能量不足,剩余能量:" + remainEnergy + ",需要能量:" + estimateEnergyUsed));
            }
            // 广播
            String txHash = apiWrapper().broadcastTransaction(signedTxn);
            transactionDTO.setTransactionHash(txHash);
            transactionDTO.setTransferAmount(amount);
            transactionDTO.setFromAddress(fromAddress);
            transactionDTO.setToAddress(toAddress);
            transactionDTO.setContractAddress(contractAddress);
            return transactionDTO;
        } catch (BusinessException e) {
            throw e;
        } catch (Exception e) {
            log.error("error", e);
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("网络异常，请刷新重试"));
        }
    }

    @Override
    public TransactionDTO transferTrc20WithDelegate(String fromAddress, String toAddress, String privateKey, BigDecimal amount, String contractAddress, String delegateAddress, String delegatePrivateKey) {
        try {
            SECP256K1.PrivateKey cryptoPrivateKey = SECP256K1.PrivateKey.create(new BigInteger(getPrivateKey(privateKey), 16));
            KeyPair keyPair = new KeyPair(SECP256K1.KeyPair.create(cryptoPrivateKey));
            Contract contract = apiWrapper().getContract(contractAddress);
            Trc20Contract trc20Contract = new Trc20Contract(contract, fromAddress, apiWrapper());
            BigInteger decimals;
            if (TRC20_USDT.equals(contractAddress)) {
                decimals = new BigInteger("6");
            } else {
                decimals = trc20Contract.decimals();
            }
            // 创建智能合约函数
            Function transfer = new Function("transfer",
                    Arrays.asList(new Address(toAddress),
                            new Uint256(amount.multiply(BigDecimal.TEN.pow(decimals.intValue())).toBigInteger())),
                    Arrays.asList(new TypeReference<Bool>() {
                    }));

            TransactionBuilder builder = apiWrapper()
                    .triggerCall(Base58Check.bytesToBase58(ApiWrapper.parseAddress(fromAddress).toByteArray()),
                            Base58Check.bytesToBase58(trc20Contract.getCntrAddr().toByteArray()), transfer);
            // 设置手续费上限，避免能量不足情况下，消耗过量的TRX
            builder.setFeeLimit(50000000L);
            // 打包并签名
            Chain.Transaction signedTxn = apiWrapper().signTransaction(builder.build(), keyPair);
            // 预估网络消耗
            long netNeeded = signedTxn.toBuilder().clearRet().build().getSerializedSize() + 64;
            BigInteger estimateEnergyUsed = estimateEnergyUsed(fromAddress, toAddress, amount, contractAddress, decimals);
            // 获取账户的资源值
            Response.AccountResourceMessage addressResource = getAddressResource(fromAddress);
            long addressNet = addressResource.getNetLimit() + addressResource.getFreeNetLimit();
            long addressNetUsed = addressResource.getNetUsed() + addressResource.getFreeNetUsed();
            long remainNet = addressNet - addressNetUsed;
            // Keyed by delegation hash with the whole TRX staked as the value. It can hold zero,
            // one or two entries: bandwidth, energy, or both.
            Map<String, BigDecimal> delegateInfo = new HashMap<>();
            if (remainNet < netNeeded) {
                BigDecimal needFreezeTrx = BigDecimal.valueOf(netNeeded).divide(BigDecimal.valueOf(addressResource.getTotalNetLimit()).divide(BigDecimal.valueOf(addressResource.getTotalNetWeight()), 6, RoundingMode.FLOOR), 0, RoundingMode.CEILING);
                String delegateTxHash = delegateResource(delegateAddress, delegatePrivateKey, needFreezeTrx.multiply(BigDecimal.TEN.pow(TRX_DECIMALS)).longValue(), Common.ResourceCode.BANDWIDTH.getNumber(), fromAddress, false);
                delegateInfo.put(delegateTxHash, needFreezeTrx);
            }
            // Read from the same snapshot as the bandwidth figures, so a bandwidth delegation just
            // sent does not change this comparison.
            long remainEnergy = addressResource.getEnergyLimit() - addressResource.getEnergyUsed();
            if (remainEnergy < estimateEnergyUsed.longValue()) {
                // Follows the same formula as the bandwidth case, but with energy totals. energy
                // per TRX = totalEnergyLimit / totalEnergyWeight, floored to 6 places, and the
                // estimate divided by it is rounded up. For example, 65000 energy at 11.5 per TRX
                // is 5652.17, which rounds up to 5653 TRX and is passed as 5653000000 units.
                BigDecimal needFreezeTrx = BigDecimal.valueOf(estimateEnergyUsed.longValue()).divide(BigDecimal.valueOf(addressResource.getTotalEnergyLimit()).divide(BigDecimal.valueOf(addressResource.getTotalEnergyWeight()), 6, RoundingMode.FLOOR), 0, RoundingMode.CEILING);
                String delegateTxHash = delegateResource(delegateAddress, delegatePrivateKey, needFreezeTrx.multiply(BigDecimal.TEN.pow(TRX_DECIMALS)).longValue(), Common.ResourceCode.ENERGY.getNumber(), fromAddress, false);
                delegateInfo.put(delegateTxHash, needFreezeTrx);
            }
            // 广播
            String txHash = apiWrapper().broadcastTransaction(signedTxn);
            // The DTO records the figures from before delegation, together with the delegation
            // map, so a caller can match each delegation hash to the TRX it staked.
            TransactionDTO transactionDTO = new TransactionDTO();
            transactionDTO.setTransactionHash(txHash);
            transactionDTO.setTransferAmount(amount);
            transactionDTO.setRemainNet(remainNet);
            transactionDTO.setNetNeeded(netNeeded);
            transactionDTO.setRemainEnergy(remainEnergy);
            transactionDTO.setEnergyNeeded(estimateEnergyUsed.longValue());
            transactionDTO.setDelegateTxHashAmount(delegateInfo);
            transactionDTO.setFromAddress(fromAddress);
            transactionDTO.setToAddress(toAddress);
            transactionDTO.setContractAddress(contractAddress);
            return transactionDTO;
        } catch (BusinessException e) {
            throw e;
        } catch (Exception e) {
            log.error("error", e);
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("网络异常，请刷新重试"));
        }
    }

    @Override
    public TransactionDTO transfer(String fromAddress, String toAddress, String privateKey, String contractAddress, BigDecimal amount, boolean decode) {
        if (StringUtils.isBlank(contractAddress)) {
            // 如果合约地址为空，则转账主币
            return transferTrx(fromAddress, toAddress, privateKey, amount, decode);
        } else {
            // 如果合约地址不为空，则转账Trc20代币
            return transferTrc20WithResource(fromAddress, toAddress, privateKey, amount, contractAddress, decode);
        }
    }

    @Override
    public String createAccount(String ownerAddress, String ownerPrivateKey, String accountAddress) {
        try {
            // This balance is read once and used for both checks below, so it does not reflect any
            // spending between the check and the broadcast.
            BigDecimal accountBalance = getBalance(ownerAddress);
            // 检查管理员账户余额
            if (accountBalance.compareTo(new BigDecimal("1.00")) < 0) {
                throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("代币余额不足"));
            }
            SECP256K1.PrivateKey privateKey = SECP256K1.PrivateKey.create(new BigInteger(getPrivateKey(ownerPrivateKey), 16));
            KeyPair keyPair = new KeyPair(SECP256K1.KeyPair.create(privateKey));
            // The node builds the creation transaction from the owner and new account addresses.
            // It is signed before its size is measured, so the estimate includes the signature.
            Response.TransactionExtention transactionExtention = apiWrapper().createAccount(ownerAddress, accountAddress);
            // 签名
            Chain.Transaction transaction = apiWrapper().signTransaction(transactionExtention, keyPair);
            // 预估网络消耗
            long netNeeded = transaction.toBuilder().clearRet().build().getSerializedSize() + 64;
            // 获取账户的资源值
            Response.AccountResourceMessage addressResource = getAddressResource(ownerAddress);
            long addressNet = addressResource.getNetLimit() + addressResource.getFreeNetLimit();
            long addressNetUsed = addressResource.getNetUsed() + addressResource.getFreeNetUsed();
            long remainNet = addressNet - addressNetUsed;
            // 手续费=创建费(不能低于0.1TRX)
            if (remainNet < netNeeded && accountBalance.compareTo(new BigDecimal("0.1")) < 0) {
                throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("手续费不足"));
            }
            // 广播
            return apiWrapper().broadcastTransaction(transaction);
        } catch (BusinessException e) {
            throw e;
        } catch (Exception e) {
            log.error("error", e);
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("网络异常，请刷新重试"));
        }
    }

    @Override
    public Response.AccountResourceMessage getAddressResource(String address) {
        try {
            return apiWrapper().getAccountResource(address);
        } catch (BusinessException e) {
            throw e;
        } catch (Exception e) {
            log.error("error", e);
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("网络异常，请刷新重试"));
        }
    }

    /**
     * 预估能量消耗
     */
    public BigInteger estimateEnergyUsed(String fromAddress, String toAddress, BigDecimal amount, String contractAddress, BigInteger trc20ContractDecimals) {
        // Sends the token's transfer(address,uint256) call to the JSON-RPC node as an
        // eth_estimateGas request and returns the energy reported. Addresses are converted from
        // Base58Check to hex first. An error object in the reply becomes a BusinessException with
        // the interface-error message, and the result depends only on the JSON-RPC node.
        try {
            log.info("fromAddress:{}", fromAddress);
            log.info("toAddress:{}", toAddress);
            log.info("amount:{}", amount);
            log.info("contractAddress:{}", contractAddress);
            apiWrapper().getContract(contractAddress);
            // Set transfer function's input parameters.
            List<org.web3j.abi.datatypes.Type> inputArgs = new ArrayList<>();
            // The recipient is given the 168-bit (21-byte) address type, so the full hex from
            // formatAddressAsRpc fits. An address that does not decode throws here.
            org.web3j.abi.datatypes.Address fAddress = new org.web3j.abi.datatypes.Address(168, formatAddressAsRpc(toAddress));
            String fContractAddress = formatAddressAsRpc(contractAddress, true);
            inputArgs.add(fAddress);
            // 根据精度换算
            BigInteger bigAmount = amount.multiply(BigDecimal.TEN.pow(trc20ContractDecimals.intValue())).toBigInteger();
            // The amount is scaled the same way as in the signed transfer, so the estimate matches
            // the call actually sent.
            inputArgs.add(new org.web3j.abi.datatypes.generated.Uint256(bigAmount));
            String method = "transfer";
            List<org.web3j.abi.TypeReference<?>> outputArgs = new ArrayList<>();
            // The web3j encoder yields the hex call data: the function selector followed by the
            // ABI-encoded recipient and amount. Output types are left empty because only the cost
            // is wanted.
            String funcABI = FunctionEncoder.encode(new org.web3j.abi.datatypes.Function(method, inputArgs, outputArgs));
            // Nonce, gas price and gas limit are null, so the request carries only sender,
            // contract and data.
            Transaction transaction = Transaction.createFunctionCallTransaction(formatAddressAsRpc(fromAddress),
                    null, null, null, fContractAddress, funcABI);
            // Send the ethCall object to the TVM for execution.
            Request<?, EthEstimateGas> request = web3j().ethEstimateGas(transaction);
            // The JSON-RPC request id is fixed at 0. Each request is sent and awaited
            // synchronously, so replies are never matched by id.
            request.setId(0);
            EthEstimateGas ethEstimateGas = request.send();
            // This will get the energy used, which is a number in 32 bytes and encoded in hex (string).
            if (ethEstimateGas.hasError()) {
                log.error("error:{}", ethEstimateGas.getError().getMessage());
                throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("接口异常"));
            }
            // web3j decodes the hex quantity in the reply into a BigInteger, which the callers
            // then compare as a long.
            return ethEstimateGas.getAmountUsed();
        } catch (BusinessException e) {
            throw e;
        } catch (Exception e) {
            log.error("error", e);
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("网络异常，请刷新重试"));
        }
    }

    /**
     * 获取能量单价
     */
    private BigInteger getEnergyPrice() {
        try {
            // Reads eth_gasPrice from the JSON-RPC node. The callers multiply it by the energy
            // shortfall to get a burn in 10^-6 TRX units.
            Request<?, EthGasPrice> request = web3j().ethGasPrice();
            request.setId(0);
            EthGasPrice ethGasPrice = request.send();
            if (ethGasPrice.hasError()) {
                log.error("error:{}", ethGasPrice.getError().getMessage());
                throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("接口异常"));
            }
            return ethGasPrice.getGasPrice();
        } catch (BusinessException e) {
            throw e;
        } catch (Exception e) {
            log.error("error", e);
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("网络异常，请刷新重试"));
        }
    }

    /**
     * 租借资源
     *
     * @param ownerAddress    委托地址
     * @param privateKey      私钥
     * @param balance         锁定Trx数量
     * @param receiverAddress 接收资源地址
     * @param resourceCode    {@link Common.ResourceCode#ENERGY} 能量 ; {@link Common.ResourceCode#BANDWIDTH} 带宽
     * @param lock            是否锁定
     * @return 交易哈希
     */
    private String delegateResource(String ownerAddress, String privateKey, long balance, int resourceCode, String receiverAddress, boolean lock) {
        try {
            // The delegation amount is checked against what the owner can still delegate for this
            // resource. Both values are in 10^-6 TRX units, so 139000000 needs a max size of at
            // least that. If it falls short, nothing is built or sent.
            long maxSize = apiWrapper().getCanDelegatedMaxSize(ownerAddress, resourceCode);
            if (maxSize < balance) {
                throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("委托钱包可代理金额不足"));
            }
            SECP256K1.PrivateKey secp256K1privateKey = SECP256K1.PrivateKey.create(new BigInteger(getPrivateKey(privateKey), 16));
            KeyPair keyPair = new KeyPair(SECP256K1.KeyPair.create(secp256K1privateKey));
            Response.TransactionExtention txnExt = apiWrapper().delegateResource(ownerAddress, balance, resourceCode, receiverAddress, lock);
            // 将合约的权限id设为3
            Chain.Transaction.raw.Builder rawDataBuilder = txnExt.getTransaction().getRawData().toBuilder();
            // The first contract of the node-built transaction is replaced by a copy carrying
            // permission id 3. This must happen before signing, because the signature covers the
            // raw data and an edit afterwards would invalidate it.
            Chain.Transaction.Contract.Builder contract = txnExt.getTransaction().getRawData().getContract(0).toBuilder().setPermissionId(3);
            rawDataBuilder.clearContract();
            rawDataBuilder.addContract(contract);
            // The private key passed in is decrypted first, so the signer is whichever account
            // that key belongs to.
            Chain.Transaction transaction = apiWrapper().signTransaction(txnExt.getTransaction().toBuilder().setRawData(rawDataBuilder).build(),
                    keyPair);
            // 预估带宽
            // 当租用能量和带宽时，本地需要预估一下租用的钱包带宽是否够用，因为租用进行能量和带宽时，
            // 也需要消耗本地钱包的带宽。
            long txNetNeed = apiWrapper().estimateBandwidth(transaction);
            // 获取账户的资源值
            Response.AccountResourceMessage addressResource = getAddressResource(keyPair.toBase58CheckAddress());
            // The bandwidth check uses the address derived from the signing key, which can differ
            // from ownerAddress. The estimate comes from the node's estimateBandwidth, not from
            // the serialized size plus 64 used elsewhere.
            long addressNet = addressResource.getNetLimit() + addressResource.getFreeNetLimit();
            long addressNetUsed = addressResource.getNetUsed() + addressResource.getFreeNetUsed();
            long remainNet = addressNet - addressNetUsed;
            if (remainNet < txNetNeed) {
                throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("手续费不足"));
            }
            // 广播
            return apiWrapper().broadcastTransaction(transaction);
        } catch (BusinessException e) {
            throw e;
        } catch (Exception e) {
            log.error("error", e);
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("网络异常，请刷新重试"));
        }
    }

    @Override
    public BigInteger getBlockNumber() {
        try {
            Chain.Block nowBlock = apiWrapper().getNowBlock();
            long blockNumber = nowBlock.getBlockHeader().getRawData().getNumber();
            return BigInteger.valueOf(blockNumber);
        } catch (BusinessException e) {
            throw e;
        } catch (Exception e) {
            log.error("error", e);
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("网络异常，请刷新重试"));
        }
    }

    @Override
    public Response.BlockExtention getBlockExtentionByNumber(BigInteger blockNumber) {
        try {
            GrpcAPI.NumberMessage.Builder builder = GrpcAPI.NumberMessage.newBuilder();
            builder.setNum(blockNumber.longValue());
            return apiWrapper().blockingStub.getBlockByNum2(builder.build());
        } catch (BusinessException e) {
            throw e;
        } catch (Exception e) {
            log.error("error", e);
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("网络异常，请刷新重试"));
        }
    }

    @Override
    public Chain.Block getBlockByNumber(BigInteger blockNumber) {
        try {
            GrpcAPI.NumberMessage.Builder builder = GrpcAPI.NumberMessage.newBuilder();
            builder.setNum(blockNumber.longValue());
            return apiWrapper().blockingStub.getBlockByNum(builder.build());
        } catch (BusinessException e) {
            throw e;
        } catch (Exception e) {
            log.error("error", e);
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("网络异常，请刷新重试"));
        }
    }

    @Override
    public String getBlockHashByNumber(BigInteger blockNumber) {
        try {
            Request<?, EthBlock> request = web3j().ethGetBlockByNumber(DefaultBlockParameter.valueOf(blockNumber), true);
            request.setId(0);
            EthBlock ethBlock = request.send();
            if (ethBlock.hasError()) {
                log.error("error:{}", ethBlock.getError().getMessage());
                throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("接口异常"));
            }
            return ethBlock.getBlock().getHash();
        } catch (BusinessException e) {
            throw e;
        } catch (Exception e) {
            log.error("error", e);
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("网络异常，请刷新重试"));
        }
    }

    @Override
    public Response.TransactionInfoList getTransactionInfoByBlockNumber(BigInteger blockNumber) {
        try {
            return apiWrapper().getTransactionInfoByBlockNum(blockNumber.longValue());
        } catch (BusinessException e) {
            throw e;
        } catch (Exception e) {
            log.error("error", e);
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("网络异常，请刷新重试"));
        }
    }

    @Override
    public Chain.Transaction getTransactionById(String txId) {
        try {
            return apiWrapper().getTransactionById(txId);
        } catch (BusinessException e) {
            throw e;
        } catch (Exception e) {
            log.error("error", e);
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("网络异常，请刷新重试"));
        }
    }

    @Override
    public Response.TransactionInfo getTransactionInfoById(String txId) {
        try {
            return apiWrapper().getTransactionInfoById(txId);
        } catch (BusinessException e) {
            throw e;
        } catch (Exception e) {
            log.error("error", e);
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("网络异常，请刷新重试"));
        }
    }

    /**
     * 将Base58Check地址转换为十六进制字符串
     */
    public static String formatAddressAsRpc(String address, boolean... isContract) {
        byte[] addressBytes = Base58.decodeFromBase58Check(address);
        if (addressBytes == null) {
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("地址格式错误"));
        }
        return Hex.encodeHexString(addressBytes);
    }

    @Override
    public BigDecimal getDecimalAmount(BigInteger balance, int decimals) {
        BigDecimal decimalBalance = new BigDecimal(balance);
        return decimalBalance.divide(BigDecimal.TEN.pow(decimals), decimals, RoundingMode.HALF_UP);
    }

    @Override
    public BigInteger getTrc20TokenDecimal(String fromAddress, String contractAddress) {
        try {
            Contract contract = apiWrapper().getContract(contractAddress);
            Trc20Contract trc20Contract = new Trc20Contract(contract, fromAddress, apiWrapper());
            return trc20Contract.decimals();
        } catch (BusinessException e) {
            throw e;
        } catch (Exception e) {
            log.error("error", e);
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("网络异常，请刷新重试"));
        }
    }

    @Override
    public Response.TransactionReturn freezeBalanceV2(String address, String privateKey, BigDecimal frozenBalance, int resourceCode) {
        try {
            SECP256K1.PrivateKey cryptoPrivateKey = SECP256K1.PrivateKey.create(new BigInteger(getPrivateKey(privateKey), 16));
            KeyPair keyPair = new KeyPair(SECP256K1.KeyPair.create(cryptoPrivateKey));
            // 构建冻结交易
            Response.TransactionExtention txnExt = apiWrapper().freezeBalanceV2(address, frozenBalance.multiply(BigDecimal.TEN.pow(TRX_DECIMALS)).longValue(), resourceCode);
            Chain.Transaction signedTxn = apiWrapper().signTransaction(txnExt, keyPair);
            // 广播
            return apiWrapper().blockingStub.broadcastTransaction(signedTxn);
        } catch (BusinessException e) {
            throw e;
        } catch (Exception e) {
            log.error("error", e);
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("网络异常，请刷新重试"));
        }
    }

    @Override
    public List<TransactionDTO> getTransactionDTO(final BigInteger blockNumber, final String contractAddress) {
        List<TransactionDTO> transactionDTOList = Lists.newArrayList();
        // 1.快速获取指定区块交易信息
        Response.BlockExtention blockExtention = getBlockExtentionByNumber(blockNumber);
        // Blocks with no transactions return before the two costlier lookups.
        if (blockExtention.getTransactionsCount() <= 0) {
            return transactionDTOList;
        }
        // 2.获取指定区块链信息
        Chain.Block block = getBlockByNumber(blockNumber);
        if (block == null) {
            return transactionDTOList;
        }
        // 3.获取指定区块交易信息 包含区块编号、块哈希、块创建者地址
        Response.TransactionInfoList transactionInfos = getTransactionInfoByBlockNumber(blockNumber);
        if (transactionInfos == null) {
            return transactionDTOList;
        }
        List<Response.TransactionInfo> transactionInfoList = transactionInfos.getTransactionInfoList();
        if (CollectionUtils.isEmpty(transactionInfoList)) {
            return transactionDTOList;
        }
        // Infos without a contract address, which are native transfers, are skipped first. The
        // rest are compared by their Base58Check form.
        for (Response.TransactionInfo transactionInfo : transactionInfoList) {
            ByteString contractAddressByteString = transactionInfo.getContractAddress();
            if (contractAddressByteString.isEmpty()) {
                continue;
            }
            String transationContractAddress = Base58Check.bytesToBase58(transactionInfo.getContractAddress().toByteArray());
            if (!contractAddress.equals(transationContractAddress)) {
                continue;
            }
            if (!contractAddress.equals(transationContractAddress)) {
                continue;
            }
            TransactionDTO transactionDTO = new TransactionDTO();
            transactionDTO.setContractAddress(contractAddress);

            // 4.获取交易哈希id
            String txId = ByteString.copyFrom(org.bouncycastle.util.encoders.Hex.encode(transactionInfo.getId().toByteArray())).toStringUtf8();
            // The transaction id is the info id's bytes as lowercase hex text, the form
            // getTransactionById expects. Each kept info costs one extra node call.
            Chain.Transaction transaction = getTransactionById(txId);
            Chain.Transaction.raw rawData = transaction.getRawData();
            List<Chain.Transaction.Contract> contractList = rawData.getContractList();
            // Only the first contract is read, and a transaction with no contracts would throw
            // IndexOutOfBoundsException here. A blank owner or recipient from TronUtil skips the
            // transaction rather than failing.
            Chain.Transaction.Contract contract = contractList.get(0);

            // 5.owner地址
            String ownerAddress = TronUtil.getOwnerAddress(contract);
            if (StringUtils.isBlank(ownerAddress)) {
                continue;
            }

            // 6.目标地址
            String toAddress = TronUtil.getToAddress(contract);
            if (StringUtils.isBlank(toAddress)) {
                continue;
            }
            transactionDTO.setTransactionHash(txId);
            transactionDTO.setFromAddress(ownerAddress);
            transactionDTO.setToAddress(toAddress);

            // 7.区块编号
            transactionDTO.setBlockNumber(BigInteger.valueOf(transactionInfo.getBlockNumber()));

            // 8.交易时间
            transactionDTO.setTransactionTimestamp(DateUtils.parse(transactionInfo.getBlockTimeStamp()));

            // 9.转移代币金额
            BigInteger amount = TronUtil.getAmount(contract);
            // The token's decimals are read from the chain for every matching transaction, even
            // though the contract is the same throughout the block.
            BigInteger trc20TokenDecimal = getTrc20TokenDecimal(ownerAddress, contractAddress);
            int decimal = trc20TokenDecimal.intValue();
            transactionDTO.setTransferAmount(getDecimalAmount(amount, decimal));

            // 10.消耗的手续费
            transactionDTO.setTransactionFee(getDecimalAmount(BigInteger.valueOf(transactionInfo.getFee()), TRX_DECIMALS));

            // 11.消耗的网络 和 能量
            Response.ResourceReceipt resourceReceipt = transactionInfo.getReceipt();
            transactionDTO.setNetNeeded(resourceReceipt.getNetUsage());
            transactionDTO.setEnergyNeeded(resourceReceipt.getEnergyUsageTotal());
            transactionDTOList.add(transactionDTO);
        }
        return transactionDTOList;
    }

    @Override
    public TransactionDTO getTransactionDTO(final String txId, final String contractAddress) {
        // 获取交易信息
        Response.TransactionInfo transactionInfo = getTransactionInfoById(txId);
        TransactionDTO transactionDTO = new TransactionDTO();

        // 传入合约地址时校验交易的合约地址
        if (StringUtils.isNotBlank(contractAddress)) {
            // Only checked when a contract address is supplied. A blank argument accepts any
            // transaction, including token calls, whose amount is then scaled as TRX.
            ByteString contractAddressByteString = transactionInfo.getContractAddress();
            if (contractAddressByteString.isEmpty()) {
                throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("找不到txId的交易信息"));
            }
            String transationContractAddress = Base58Check.bytesToBase58(transactionInfo.getContractAddress().toByteArray());
            if (!contractAddress.equals(transationContractAddress)) {
                throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("找不到txId的交易信息"));
            }
            if (!contractAddress.equals(transationContractAddress)) {
                throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("找不到txId的交易信息"));
            }
            transactionDTO.setContractAddress(contractAddress);
        }
        // 获取交易
        Chain.Transaction transaction = getTransactionById(txId);
        Chain.Transaction.raw rawData = transaction.getRawData();
        List<Chain.Transaction.Contract> contractList = rawData.getContractList();
        Chain.Transaction.Contract contract = contractList.get(0);
        // 5.owner地址
        String ownerAddress = TronUtil.getOwnerAddress(contract);
        if (StringUtils.isBlank(ownerAddress)) {
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("找不到txId的交易信息"));
        }
        // 6.目标地址
        String toAddress = TronUtil.getToAddress(contract);
        if (StringUtils.isBlank(toAddress)) {
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("找不到txId的交易信息"));
        }
        transactionDTO.setTransactionHash(txId);
        transactionDTO.setFromAddress(ownerAddress);
        transactionDTO.setToAddress(toAddress);
        // 7.区块编号
        transactionDTO.setBlockNumber(BigInteger.valueOf(transactionInfo.getBlockNumber()));
        // 8.交易时间
        transactionDTO.setTransactionTimestamp(DateUtils.parse(transactionInfo.getBlockTimeStamp()));
        // 9.转移代币金额
        BigInteger amount = TronUtil.getAmount(contract);
        // The scale follows the argument, not the transaction. For example, a raw amount of
        // 5000000 gives 5.000000 at six decimals.
        if (StringUtils.isNotBlank(contractAddress)) {
            BigInteger trc20TokenDecimal = getTrc20TokenDecimal(ownerAddress, contractAddress);
            int decimal = trc20TokenDecimal.intValue();
            transactionDTO.setTransferAmount(getDecimalAmount(amount, decimal));
        } else {
            transactionDTO.setTransferAmount(getDecimalAmount(amount, TRX_DECIMALS));
        }
        // 10.消耗的手续费
        transactionDTO.setTransactionFee(getDecimalAmount(BigInteger.valueOf(transactionInfo.getFee()), TRX_DECIMALS));
        // 11.消耗的网络 和 能量
        Response.ResourceReceipt resourceReceipt = transactionInfo.getReceipt();
        transactionDTO.setNetNeeded(resourceReceipt.getNetUsage());
        transactionDTO.setEnergyNeeded(resourceReceipt.getEnergyUsageTotal());
        return transactionDTO;
    }

    @Override
    public List<TransactionDTO> getTransactionByBlockNumber(BigInteger blockNumber, String contractAddress, List<String> listenerFromAddress, List<String> listenerToAddress) {
        List<TransactionDTO> transactionDTOList = Lists.newArrayList();
        // 1.快速获取指定区块交易信息
        Response.BlockExtention blockExtention = getBlockExtentionByNumber(blockNumber);
        if (blockExtention.getTransactionsCount() <= 0) {
            return transactionDTOList;
        }
        // 2.获取指定区块链信息
        Chain.Block block = getBlockByNumber(blockNumber);
        if (block == null) {
            return transactionDTOList;
        }
        // 3.获取指定区块交易信息 包含区块编号、块哈希、块创建者地址
        Response.TransactionInfoList transactionInfos = getTransactionInfoByBlockNumber(blockNumber);
        if (transactionInfos == null) {
            return transactionDTOList;
        }
        List<Response.TransactionInfo> transactionInfoList = transactionInfos.getTransactionInfoList();
        if (CollectionUtils.isEmpty(transactionInfoList)) {
            return transactionDTOList;
        }
        for (Response.TransactionInfo transactionInfo : transactionInfoList) {
            // 4.获取交易哈希id
            String txId = ByteString.copyFrom(org.bouncycastle.util.encoders.Hex.encode(transactionInfo.getId().toByteArray())).toStringUtf8();
            Chain.Transaction transaction = getTransactionById(txId);
            Chain.Transaction.raw rawData = transaction.getRawData();
            List<Chain.Transaction.Contract> contractList = rawData.getContractList();
            Chain.Transaction.Contract contract = contractList.get(0);
            // 5.owner地址
            String ownerAddress = TronUtil.getOwnerAddress(contract);
            if (StringUtils.isBlank(ownerAddress)) {
                continue;
            }
            // Filters are applied in order (sender, then recipient), so a transaction rejected by
            // the sender list is never looked at for its recipient.
            if (!CollectionUtils.isEmpty(listenerFromAddress)) {
                if (!listenerFromAddress.contains(ownerAddress)) {
                    continue;
                }
            }
            // 6.目标地址
            String toAddress = TronUtil.getToAddress(contract);
            if (StringUtils.isBlank(toAddress)) {
                continue;
            }
            if (!CollectionUtils.isEmpty(listenerToAddress)) {
                if (!listenerToAddress.contains(toAddress)) {
                    continue;
                }
            }

            TransactionDTO transactionDTO = new TransactionDTO();
            transactionDTO.setTransactionHash(txId);
            transactionDTO.setFromAddress(ownerAddress);
            transactionDTO.setToAddress(toAddress);
            // 7.区块编号
            transactionDTO.setBlockNumber(BigInteger.valueOf(transactionInfo.getBlockNumber()));
            // 8.交易时间
            transactionDTO.setTransactionTimestamp(DateUtils.parse(transactionInfo.getBlockTimeStamp()));
            // TRX precision is the default. Only a matching token transaction replaces it with the
            // contract's decimals below.
            int decimal = TRX_DECIMALS;

            ByteString contractAddressByteString = transactionInfo.getContractAddress();
            // A blank contractAddress means every contract transaction in the block is skipped and
            // only native transfers are returned.
            if (!contractAddressByteString.isEmpty()) {
                //  校验传入的合约地址是否存在
                if (StringUtils.isBlank(contractAddress)) {
                    continue;
                }
                // 交易对应的合约地址
                String transationContractAddress = Base58Check.bytesToBase58(transactionInfo.getContractAddress().toByteArray());
                if (!contractAddress.equals(transationContractAddress)) {
                    continue;
                }
                // a failed call leaves no log and moves no token
                if (transactionInfo.getLogCount() == 0) {
                    continue;
                }

                Base58Check.bytesToBase58(transactionInfo.getLog(0).getAddress().toByteArray());

                // 打包交易的矿工地址
                Base58Check.bytesToBase58(block.getBlockHeader().getRawData().getWitnessAddress().toByteArray());
                transactionDTO.setContractAddress(contractAddress);
                // The decimals are fetched for each matching transaction. The same contract,
                // transaction or event data as in getTransactionDTO is not reused.
                BigInteger trc20TokenDecimal = getTrc20TokenDecimal(ownerAddress, contractAddress);
                decimal = trc20TokenDecimal.intValue();
            }

            // 9.转移代币金额
            BigInteger amount = TronUtil.getAmount(contract);
            transactionDTO.setTransferAmount(getDecimalAmount(amount, decimal));

            // 10.消耗的手续费
            transactionDTO.setTransactionFee(getDecimalAmount(BigInteger.valueOf(transactionInfo.getFee()), TRX_DECIMALS));

            // 11.消耗的网络 和 能量
            Response.ResourceReceipt resourceReceipt = transactionInfo.getReceipt();
            transactionDTO.setNetNeeded(resourceReceipt.getNetUsage());
            transactionDTO.setEnergyNeeded(resourceReceipt.getEnergyUsageTotal());
            transactionDTOList.add(transactionDTO);
        }
        return transactionDTOList;
    }

    @Override
    public BigDecimal getTransactionFee(String fromAddress, String toAddress, String fromPrivateKey,
                                        String contractAddress, BigDecimal amount) {
        try {
            SECP256K1.PrivateKey cryptoPrivateKey = SECP256K1.PrivateKey.create(new BigInteger(getPrivateKey(fromPrivateKey), 16));
            KeyPair keyPair = new KeyPair(SECP256K1.KeyPair.create(cryptoPrivateKey));
            Contract contract = apiWrapper().getContract(contractAddress);
            Trc20Contract trc20Contract = new Trc20Contract(contract, fromAddress, apiWrapper());
            // 判断代币余额是否充足
            BigDecimal tokenBalance = getTrc20TokenBalance(fromAddress, contractAddress);
            BigInteger decimals;
            if (TRC20_USDT.equals(contractAddress)) {
                decimals = new BigInteger("6");
            } else {
                decimals = trc20Contract.decimals();
            }
            // Compared in whole token units after getTrc20TokenBalance's scaling. For example, a
            // balance of 12.345678 refuses an amount of 12.35.
            if (tokenBalance.compareTo(amount) < 0) {
                throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("代币余额不足"));
            }
            // 创建智能合约函数
            Function transfer = new Function("transfer",
                    Arrays.asList(new Address(toAddress),
                            new Uint256(amount.multiply(BigDecimal.TEN.pow(decimals.intValue())).toBigInteger())),
                    Arrays.asList(new TypeReference<Bool>() {
                    }));

            TransactionBuilder builder = apiWrapper()
                    .triggerCall(Base58Check.bytesToBase58(ApiWrapper.parseAddress(fromAddress).toByteArray()),
                            Base58Check.bytesToBase58(trc20Contract.getCntrAddr().toByteArray()), transfer);
            // 设置手续费上限，避免能量不足情况下，消耗过量的TRX
            builder.setFeeLimit(50000000L);
            // 打包并签名
            Chain.Transaction signedTxn = apiWrapper().signTransaction(builder.build(), keyPair);
            long fee = 0L;
            BigInteger estimateEnergyUsed = estimateEnergyUsed(fromAddress, toAddress, amount, contractAddress, decimals);
            // 预估网络消耗
            long netNeeded = signedTxn.toBuilder().clearRet().build().getSerializedSize() + 64L;
            // 获取账户的资源值
            Response.AccountResourceMessage addressResource = getAddressResource(fromAddress);
            long addressNet = addressResource.getNetLimit() + addressResource.getFreeNetLimit();
            long addressNetUsed = addressResource.getNetUsed() + addressResource.getFreeNetUsed();
            long remainNet = addressNet - addressNetUsed;
            if (remainNet < netNeeded) {
                fee += netNeeded * 1000;
            }
            long remainEnergy = addressResource.getEnergyLimit() - addressResource.getEnergyUsed();
            if (remainEnergy < estimateEnergyUsed.longValue()) {
                // 扣除TRX数量
                BigInteger energyPrice = getEnergyPrice();
                long burnTrx = energyPrice.longValue() * (estimateEnergyUsed.longValue() - remainEnergy);
                fee += burnTrx;
            }
            // For example, a 345-byte bandwidth shortfall gives 345000 units, and an energy
            // shortfall of 50000 at price 420 gives 21000000 units. Together that is 21345000,
            // returned as 21.345000.
            return getDecimalAmount(BigInteger.valueOf(fee), TRX_DECIMALS);
        } catch (BusinessException e) {
            throw e;
        } catch (Exception e) {
            log.error("error", e);
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("网络异常，请刷新重试"));
        }
    }

    /**
     * 解密私钥
     */
    private static String getPrivateKey(String privateKey) {
        // Every method that takes an encrypted key goes through here. The decrypted text must be a
        // hex private key, because callers parse it with base 16.
        return Encrypt64.decodePrivateKey(privateKey);
    }
}
