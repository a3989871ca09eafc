/*
 * Runs EthWallet and the static Web3jUtils helper against the local node. One wallet and one
 * six-decimal token contract deployed by the owner are created once and shared by all tests. Each
 * test funds its own fresh accounts, so balances and nonces start from known values. Transfers are
 * checked by reading balances back and comparing each reported fee with what the receipt charged,
 * and refusals by showing nothing was sent. Reads and block scans are checked against the
 * transfers just made, and the delegate transfer by decoding the raw transaction the node received
 * and recovering both of its signers.
 */
package com.fennotix.mirror.blockchain.evm;

import static com.fennotix.mirror.blockchain.evm.GanacheNode.*;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fennotix.mirror.basic.web.exception.BusinessException;
import com.fennotix.mirror.blockchain.dto.TransactionDTO;
import com.fennotix.mirror.blockchain.eth.EthWallet;
import com.fennotix.mirror.blockchain.util.Web3jUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.OkHttpClient;
import okio.Buffer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.web3j.abi.FunctionEncoder;
import org.web3j.abi.datatypes.Address;
import org.web3j.abi.datatypes.Function;
import org.web3j.abi.datatypes.generated.Uint256;
import org.web3j.crypto.Credentials;
import org.web3j.crypto.Keys;
import org.web3j.crypto.Sign;
import org.web3j.protocol.Web3j;
import org.web3j.protocol.core.methods.response.TransactionReceipt;
import org.web3j.protocol.http.HttpService;
import org.web3j.rlp.RlpDecoder;
import org.web3j.rlp.RlpEncoder;
import org.web3j.rlp.RlpList;
import org.web3j.rlp.RlpString;
import org.web3j.rlp.RlpType;
import org.web3j.utils.Numeric;

/**
 * EthWallet and Web3jUtils against the local node: reads, transfers, refusals, transaction reads
 * and block scans, and the delegate (meta transaction) transfer.
 */
@ExtendWith(GanacheNode.class)
class EthWalletNodeTest {

    private static Credentials owner;

    private static String token;

    /**
     * Shared by every test and by paid; it is built once the node is up.
     */
    private static EthWallet wallet;

    @BeforeAll
    static void deploy() {
        owner = newAccount("10");
        token = GanacheNode.deployToken(owner);
        wallet = EthWallet.builder().rpcUrl(GanacheNode.rpcUrl()).chainId(CHAIN_ID).okHttpClient(new OkHttpClient()).build();
    }

    /**
     * Returns the coin the sender actually paid, and fails the test if the transaction did not
     * succeed.
     */
    private static BigDecimal paid(TransactionDTO dto) {
        TransactionReceipt receipt = wallet.getTransactionReceipt(dto.getTransactionHash());
        assertThat(receipt.isStatusOK()).isTrue();
        // Gas used from the receipt times the transaction's gas price gives wei, which moves 18
        // places to whole coin.
        return new BigDecimal(receipt.getGasUsed().multiply(dto.getGasPrice())).movePointLeft(18);
    }

    @Test
    void readsBalancesTokenDataAndChainState() {
        Credentials holder = newAccount("2");
        callToken(owner, token, "transfer", holder.getAddress(), 1_500_000);
        // 1_500_000 base units are 1.5 tokens. The allowance below is read back in base units,
        // unlike the balances, which come as whole tokens.
        TransactionReceipt approve = callToken(owner, token, "approve", holder.getAddress(), 250_000);

        assertThat(wallet.getBalance(holder.getAddress(), null)).isEqualByComparingTo("2");
        assertThat(wallet.getBalance(holder.getAddress(), token)).isEqualByComparingTo("1.5");
        assertThat(wallet.getTokenBalance(newAccount("0").getAddress(), token)).isZero();
        assertThat(wallet.getTokenDecimals(token)).isEqualTo(6);
        assertThat(wallet.getTokenName(token)).isEqualTo("Test Token");
        assertThat(wallet.getTokenSymbol(token)).isEqualTo("TTK");
        assertThat(wallet.getTokenTotalSupply(token)).isEqualByComparingTo("1000000");
        assertThat(wallet.getAllowanceAmount(owner.getAddress(), holder.getAddress(), token)).isEqualTo(BigInteger.valueOf(250_000));

        assertThat(wallet.getGasPrice()).isEqualTo(GAS_PRICE);
        // A plain coin transfer with no data uses exactly 21,000 gas; at the node's 2 gwei that is
        // 0.000042.
        assertThat(wallet.getEstimateGas(holder.getAddress(), owner.getAddress(), null)).isEqualTo(21_000);
        assertThat(wallet.getTransactionFee(holder.getAddress(), owner.getAddress())).isEqualByComparingTo("0.000042");
        BigInteger head = wallet.getBlockNumber();
        // Approve was the last transaction sent, so its block is the head and holds just that one
        // transaction.
        assertThat(approve.getBlockNumber()).isEqualTo(head);
        assertThat(wallet.getBlockByNumber(head).getTransactions()).hasSize(1);
        assertThat(wallet.getTransaction(approve.getTransactionHash()).getFrom()).isEqualTo(owner.getAddress());
        // The owner's next nonce is one past approve's, since approve was its last transaction.
        assertThat(wallet.getNonce(owner.getAddress())).isEqualTo(wallet.getTransaction(approve.getTransactionHash()).getNonce().add(BigInteger.ONE));
        // An unknown hash yields null instead of an error.
        assertThat(wallet.getTransaction(Numeric.toHexStringWithPrefixZeroPadded(BigInteger.ONE, 64))).isNull();
        // an address without the token's functions answers no data
        assertThatThrownBy(() -> wallet.getTokenBalance(holder.getAddress(), owner.getAddress()))
                .isInstanceOf(BusinessException.class);
    }

    @Test
    void coinTransfersMoveBalancesByAmountAndFee() {
        Credentials from = newAccount("1");
        String to = newAccount("0").getAddress();
        String sender = from.getAddress();

        List<TransactionDTO> sent = new ArrayList<>();
        // Four routes each send 0.1. They decode a stored key, take a plain key with decode false,
        // pay 1.5 times the gas price, and set an explicit nonce, gas limit and price.
        sent.add(wallet.transferEth(sender, to, storedKey(from), new BigDecimal("0.1"), true));
        sent.add(wallet.transfer(sender, to, plainKey(from), null, new BigDecimal("0.1"), false));
        sent.add(wallet.transferEthSpecifyGasPriceRate(sender, to, storedKey(from), new BigDecimal("0.1"), new BigDecimal("1.5")));
        BigInteger nonce = wallet.getNonce(sender);
        sent.add(wallet.transferEthByNonce(sender, to, storedKey(from), new BigDecimal("0.1"), nonce,
                BigInteger.valueOf(21_000), BigInteger.valueOf(5_000_000_000L)));

        assertThat(sent.get(0).getTransactionFee()).isEqualByComparingTo("0.000042");
        // 1.5 × 2 gwei = 3 gwei.
        assertThat(sent.get(2).getGasPrice()).isEqualTo(3_000_000_000L);
        // The three earlier transfers used nonces 0 to 2.
        assertThat(sent.get(3).getNonce()).isEqualTo(3);
        BigDecimal fees = BigDecimal.ZERO;
        for (TransactionDTO dto : sent) {
            // For coin transfers the reported fee matches the receipt exactly.
            assertThat(paid(dto)).isEqualByComparingTo(dto.getTransactionFee());
            fees = fees.add(dto.getTransactionFee());
        }
        assertThat(wallet.getBalance(to)).isEqualByComparingTo("0.4");
        // The sender started with 1 and sent 0.4, so 0.6 remains before fees.
        assertThat(wallet.getBalance(sender)).isEqualByComparingTo(new BigDecimal("0.6").subtract(fees));

        // with fee: what the balance cannot cover beside the amount comes off the amount
        Credentials all = newAccount("0.01");
        TransactionDTO whole = wallet.transferEthWithFee(all.getAddress(), to, storedKey(all), new BigDecimal("0.01"));
        // 0.01 − 21,000 × 2 gwei = 0.009958 goes out, leaving the balance at exactly zero.
        assertThat(whole.getTransferAmount()).isEqualByComparingTo("0.009958");
        assertThat(wallet.getBalance(all.getAddress())).isZero();
    }

    @Test
    void refusesBeforeSendingWhatTheBalanceCannotPay() {
        Credentials poor = newAccount("0.01");
        String from = poor.getAddress();
        String to = owner.getAddress();
        // 0.02 exceeds the 0.01 balance. Sending the whole 0.01 leaves nothing for gas, so it is
        // refused with the fee message instead.
        assertThatThrownBy(() -> wallet.transferEth(from, to, storedKey(poor), new BigDecimal("0.02"), true))
                .isInstanceOf(BusinessException.class).hasMessageContaining("余额不足");
        assertThatThrownBy(() -> wallet.transferEth(from, to, storedKey(poor), new BigDecimal("0.01"), true))
                .isInstanceOf(BusinessException.class).hasMessageContaining("手续费不足");
        assertThatThrownBy(() -> wallet.transferEthSpecifyGasPriceRate(from, to, storedKey(poor), new BigDecimal("0.01"), BigDecimal.ONE))
                .isInstanceOf(BusinessException.class).hasMessageContaining("余额不足");
        // 21,000 gas at 10^12 wei costs 0.021, which is more than the whole balance.
        assertThatThrownBy(() -> wallet.transferEthByNonce(from, to, storedKey(poor), new BigDecimal("0.001"), BigInteger.ZERO,
                BigInteger.valueOf(21_000), BigInteger.TEN.pow(12))).isInstanceOf(BusinessException.class).hasMessageContaining("手续费不足");
        // decode=true takes only an encoded key
        assertThatThrownBy(() -> wallet.transferEth(from, to, plainKey(poor), new BigDecimal("0.001"), true))
                .isInstanceOf(BusinessException.class);
        // 0.00001 is below the 0.000042 fee, so even spending the whole balance cannot pay it.
        Credentials dust = newAccount("0.00001");
        assertThatThrownBy(() -> wallet.transferEthWithFee(dust.getAddress(), to, storedKey(dust), new BigDecimal("0.00001")))
                .isInstanceOf(BusinessException.class).hasMessageContaining("手续费不足");

        Credentials holder = newAccount("0");
        // The holder gets one token (1_000_000 base units) and no coin.
        callToken(owner, token, "transfer", holder.getAddress(), 1_000_000);
        assertThatThrownBy(() -> wallet.transferToken(holder.getAddress(), to, storedKey(holder), token, new BigDecimal("2"), true))
                .isInstanceOf(BusinessException.class).hasMessageContaining("代币余额不足");
        // no coin to pay the gas of a token transfer
        assertThatThrownBy(() -> wallet.transferToken(holder.getAddress(), to, storedKey(holder), token, BigDecimal.ONE, true))
                .isInstanceOf(BusinessException.class).hasMessageContaining("手续费不足");

        // Zero nonces and unchanged balances show that every refusal above happened before any
        // transaction was sent.
        assertThat(wallet.getNonce(from)).isZero();
        assertThat(wallet.getNonce(holder.getAddress())).isZero();
        assertThat(wallet.getBalance(from)).isEqualByComparingTo("0.01");
        assertThat(wallet.getTokenBalance(holder.getAddress(), token)).isEqualByComparingTo("1");
    }

    @Test
    void tokenTransfersMoveTokensAndPayGasInCoin() {
        Credentials from = newAccount("1");
        String sender = from.getAddress();
        String to = newAccount("0").getAddress();
        callToken(owner, token, "transfer", sender, 10_000_000);

        List<TransactionDTO> sent = new ArrayList<>();
        // 1.5 + 1 + 0.5 + 0.25 = 3.25 tokens go out of 10, leaving 6.75.
        sent.add(wallet.transferToken(sender, to, storedKey(from), token, new BigDecimal("1.5"), true));
        sent.add(wallet.transfer(sender, to, plainKey(from), token, BigDecimal.ONE, false));
        sent.add(wallet.transferTokenSpecifyGasPriceRate(sender, to, storedKey(from), token, new BigDecimal("0.5"), new BigDecimal("2")));
        sent.add(wallet.transferTokenByNonce(sender, to, storedKey(from), token, new BigDecimal("0.25"),
                wallet.getNonce(sender), BigInteger.valueOf(100_000), GAS_PRICE));

        // A rate of 2 doubles the node's gas price.
        assertThat(sent.get(2).getGasPrice()).isEqualTo(GAS_PRICE.shiftLeft(1));
        BigDecimal gas = BigDecimal.ZERO;
        for (TransactionDTO dto : sent) {
            assertThat(dto.getContractAddress()).isEqualTo(token);
            // For token transfers the reported fee may exceed what the receipt charges, so only
            // this bound holds. The coin balance falls by the charged gas alone.
            assertThat(dto.getTransactionFee()).isGreaterThanOrEqualTo(paid(dto));
            gas = gas.add(paid(dto));
        }
        assertThat(wallet.getTokenBalance(to, token)).isEqualByComparingTo("3.25");
        assertThat(wallet.getTokenBalance(sender, token)).isEqualByComparingTo("6.75");
        assertThat(wallet.getBalance(sender)).isEqualByComparingTo(BigDecimal.ONE.subtract(gas));
    }

    @Test
    void transactionReadsAndBlockScansReportWatchedTransfers() {
        Credentials from = newAccount("1");
        String sender = from.getAddress();
        String to = newAccount("0").getAddress();
        callToken(owner, token, "transfer", sender, 5_000_000);
        TransactionDTO coin = wallet.transferEth(sender, to, storedKey(from), new BigDecimal("0.2"), true);
        TransactionDTO tokens = wallet.transferToken(sender, to, storedKey(from), token, new BigDecimal("2"), true);

        TransactionDTO coinRead = wallet.getTransactionDTO(coin.getTransactionHash(), null);
        assertThat(coinRead.getFromAddress()).isEqualTo(sender);
        assertThat(coinRead.getToAddress()).isEqualTo(to);
        assertThat(coinRead.getTransferAmount()).isEqualByComparingTo("0.2");
        assertThat(coinRead.getTransactionFee()).isEqualByComparingTo("0.000042");
        // The window allows for a gap between the block's time and the test's clock.
        assertThat(coinRead.getTransactionTimestamp()).isBetween(LocalDateTime.now().minusMinutes(2), LocalDateTime.now().plusMinutes(1));
        TransactionDTO tokenRead = wallet.getTransactionDTO(tokens.getTransactionHash(), token);
        assertThat(tokenRead.getFromAddress()).isEqualTo(sender);
        assertThat(tokenRead.getToAddress()).isEqualTo(to);
        assertThat(tokenRead.getContractAddress()).isEqualTo(token);
        assertThat(tokenRead.getTransferAmount()).isEqualByComparingTo("2");
        // Read back from the chain, the token transfer's fee equals what its receipt charged.
        assertThat(tokenRead.getTransactionFee()).isEqualByComparingTo(paid(tokens));
        // Reading a coin transfer as a transfer of the token is refused.
        assertThatThrownBy(() -> wallet.getTransactionDTO(coin.getTransactionHash(), token)).isInstanceOf(BusinessException.class);

        // A scan reports transfers in the block whose sender is in the from list and whose
        // recipient is in the to list. A null list does not filter.
        assertThat(wallet.getTransactionByBlockNumber(coinRead.getBlockNumber(), null, List.of(sender), List.of(to)))
                .singleElement().satisfies(d -> {
                    assertThat(d.getToAddress()).isEqualTo(to);
                    assertThat(d.getTransferAmount()).isEqualByComparingTo("0.2");
                });
        assertThat(wallet.getTransactionByBlockNumber(coinRead.getBlockNumber(), null, List.of(owner.getAddress()), null)).isEmpty();
        assertThat(wallet.getTransactionByBlockNumber(tokenRead.getBlockNumber(), token, null, List.of(to)))
                .singleElement().satisfies(d -> {
                    assertThat(d.getFromAddress()).isEqualTo(sender);
                    assertThat(d.getToAddress()).isEqualTo(to);
                    assertThat(d.getTransferAmount()).isEqualByComparingTo("2");
                });
        assertThat(wallet.getTransactionByBlockNumber(tokenRead.getBlockNumber(), token, null, List.of(sender))).isEmpty();
        // The contract address matches whatever its letter case.
        assertThat(wallet.getTransactionByBlockNumber(tokenRead.getBlockNumber(), Keys.toChecksumAddress(token), null, List.of(to))).hasSize(1);
        // a call of name() is no transfer; coins sent to the token revert (it takes none): nothing to report
        BigInteger callBlock = send(from, token, FunctionEncoder.encode(new Function("name", List.of(), List.of())), BigInteger.ZERO).getBlockNumber();
        assertThat(wallet.getTransactionByBlockNumber(callBlock, token, null, null)).isEmpty();
        // The recipient is in the watch list, yet the reverted transaction is still not reported.
        TransactionReceipt reverted = send(from, token, "", BigInteger.TEN);
        assertThat(reverted.isStatusOK()).isFalse();
        assertThat(wallet.getTransactionByBlockNumber(reverted.getBlockNumber(), null, null, List.of(token))).isEmpty();
    }

    @Test
    void delegateTransferSendsInnerTransferWrappedAndSignedByDelegate() throws Exception {
        // The sender holds tokens but no coin; the delegate holds 1 coin and signs the wrapper.
        Credentials from = newAccount("0");
        Credentials delegate = newAccount("1");
        String to = newAccount("0").getAddress();
        callToken(owner, token, "transfer", from.getAddress(), 2_000_000);
        List<String> raw = new ArrayList<>();
        // Records the raw transaction of each eth_sendRawTransaction request and passes every
        // request on unchanged. This lets the sent bytes be decoded after the call fails.
        Web3j web3j = Web3j.build(new HttpService(rpcUrl(), new OkHttpClient.Builder().addInterceptor(chain -> {
            Buffer body = new Buffer();
            chain.request().body().writeTo(body);
            JsonNode request = new ObjectMapper().readTree(body.readUtf8());
            if ("eth_sendRawTransaction".equals(request.get("method").asText())) {
                raw.add(request.get("params").get(0).asText());
            }
            return chain.proceed(chain.request());
        }).build()));
        // The expected expiry is the current head plus 100 blocks. It matches only if no block is
        // mined before the transfer builds its terms.
        BigInteger expiry = wallet.getBlockNumber().add(BigInteger.valueOf(100));

        // ganache knows no meta transactions: the wrapper's signature no longer matches its data,
        // so it reads an unfunded sender and refuses
        assertThatThrownBy(() -> Web3jUtils.transferTokenWithDelegate(web3j, from.getAddress(), to, storedKey(from), token,
                new BigDecimal("1.5"), CHAIN_ID, delegate.getAddress(), storedKey(delegate))).isInstanceOf(BusinessException.class);
        assertThat(wallet.getTokenBalance(to, token)).isZero();

        // Decodes the first recorded raw transaction, which is the wrapper.
        org.ethereum.core.Transaction meta = new org.ethereum.core.Transaction(Numeric.hexStringToByteArray(raw.get(0)));
        byte[] data = meta.getData();
        // The data opens with a 17-byte ASCII marker. The rest is RLP, and the first element of
        // that RLP holds the terms.
        assertThat(new String(data, 0, 17, StandardCharsets.US_ASCII)).isEqualTo("#MetaTransaction#");
        List<RlpType> terms = ((RlpList) RlpDecoder.decode(Arrays.copyOfRange(data, 17, data.length)).getValues().get(0)).getValues();
        // The terms by position: 0 is the expiry, 1 is the value 1, 2 to 4 are the delegate's v, r
        // and s, and 5 is the inner call data.
        assertThat(number(terms, 0)).isEqualTo(expiry);
        assertThat(number(terms, 1)).isEqualTo(1);
        byte[] transfer = ((RlpString) terms.get(5)).getBytes();
        // transfer(to, 1_500_000) moves 1.5 tokens at six decimals.
        assertThat(Numeric.toHexString(transfer)).isEqualTo(FunctionEncoder.encode(
                new Function("transfer", List.of(new Address(to), new Uint256(1_500_000)), List.of())));

        // the sender signed the inner transfer; the delegate signed it with the sender and its terms
        List<RlpType> fields = List.of(RlpString.create(Numeric.toBigInt(meta.getNonce())), RlpString.create(Numeric.toBigInt(meta.getGasPrice())),
                RlpString.create(Numeric.toBigInt(meta.getGasLimit())), RlpString.create(Numeric.hexStringToByteArray(token)),
                RlpString.create(BigInteger.ZERO), RlpString.create(transfer));
        // The wrapper's fields are listed in signing order: nonce, gas price, gas limit, the token
        // as recipient, zero value and the transfer data. EIP-155 then appends chain id, 0 and 0,
        // and the wrapper's own signature recovers to the sender.
        List<RlpType> inner = new ArrayList<>(fields);
        inner.addAll(List.of(RlpString.create(CHAIN_ID), RlpString.create(0), RlpString.create(0)));
        assertThat(signer(inner, BigInteger.valueOf(meta.getSignature().v), meta.getSignature().r, meta.getSignature().s))
                .isEqualTo(from.getAddress());
        // The delegate's message is the same fields followed by the sender's address, the value 1,
        // the expiry and the chain id.
        List<RlpType> delegated = new ArrayList<>(fields);
        delegated.addAll(List.of(RlpString.create(Numeric.hexStringToByteArray(from.getAddress())), RlpString.create(1),
                RlpString.create(expiry), RlpString.create(CHAIN_ID)));
        // The stored v has the EIP-155 form chainId × 2 + 35 or 36. Subtracting chainId × 2 + 8
        // gives the 27 or 28 that signer needs.
        BigInteger v = number(terms, 2).subtract(BigInteger.valueOf(CHAIN_ID * 2 + 8));
        assertThat(signer(delegated, v, number(terms, 3), number(terms, 4))).isEqualTo(delegate.getAddress());
    }

    private static BigInteger number(List<RlpType> terms, int index) {
        // Reads the RLP string as an unsigned number, so a high first bit is not taken as a sign.
        return ((RlpString) terms.get(index)).asPositiveBigInteger();
    }

    /**
     * Recovers the address that signed: Sign.signedMessageToKey hashes the RLP encoding with
     * Keccak-256 and recovers the public key. Keys.getAddress returns hex without a prefix, hence
     * the "0x". r and s are padded to 32 bytes, and byteValueExact throws if v does not fit in a
     * byte.
     */
    private static String signer(List<RlpType> message, BigInteger v, BigInteger r, BigInteger s) throws Exception {
        Sign.SignatureData signature = new Sign.SignatureData(v.byteValueExact(), Numeric.toBytesPadded(r, 32), Numeric.toBytesPadded(s, 32));
        return "0x" + Keys.getAddress(Sign.signedMessageToKey(RlpEncoder.encode(new RlpList(message)), signature));
    }
}
