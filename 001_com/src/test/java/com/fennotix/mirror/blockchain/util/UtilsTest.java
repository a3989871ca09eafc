/*
 * Checks the blockchain util classes. Encrypt64 must restore what it encoded and give null for
 * anything else, and EthUnitUtils and DateUtils must convert wei and epoch seconds. MetaTxUtils
 * must wrap a signed Ethereum transaction so that the outer signature still recovers the sender
 * and the delegate's added signature recovers the delegate, and it must refuse a mismatched chain
 * id or an out-of-range second argument.
 */
package com.fennotix.mirror.blockchain.util;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.web3j.crypto.Credentials;
import org.web3j.crypto.Keys;
import org.web3j.crypto.RawTransaction;
import org.web3j.crypto.Sign;
import org.web3j.crypto.SignedRawTransaction;
import org.web3j.crypto.TransactionDecoder;
import org.web3j.crypto.TransactionEncoder;
import org.web3j.rlp.RlpDecoder;
import org.web3j.rlp.RlpEncoder;
import org.web3j.rlp.RlpList;
import org.web3j.rlp.RlpString;
import org.web3j.rlp.RlpType;
import org.web3j.utils.Numeric;

class UtilsTest {

    @Test
    void encrypt64RoundTripsAndRefusesForeignText() {
        // Twelve words with three of them repeated, so decoding must keep both order and
        // duplicates.
        List<String> words = Arrays.asList("legal", "winner", "thank", "year", "wave", "sausage", "worth", "useful", "legal", "winner", "thank", "yellow");
        String mnemonic = Encrypt64.encodeMnemonic(words);
        String key = Encrypt64.encodePrivateKey("0x1f2e3d");
        assertThat(Encrypt64.decodeMnemonic(mnemonic)).isEqualTo(words);
        assertThat(Encrypt64.decodePrivateKey(key)).isEqualTo("0x1f2e3d");

        // Decoding is strict: plain text, the other kind's encoding, a changed final character, a
        // body that is not Base64 and null each give null rather than an exception or a wrong
        // value.
        assertThat(Encrypt64.decodeMnemonic(String.join(" ", words))).isNull();
        assertThat(Encrypt64.decodePrivateKey("0x1f2e3d")).isNull();
        assertThat(Encrypt64.decodePrivateKey(mnemonic)).isNull();
        assertThat(Encrypt64.decodeMnemonic(key)).isNull();
        assertThat(Encrypt64.decodePrivateKey(key.substring(0, key.length() - 1) + (key.endsWith("A") ? "B" : "A"))).isNull();
        assertThat(Encrypt64.decodePrivateKey("E64:*not base64*")).isNull();
        assertThat(Encrypt64.decodePrivateKey(null)).isNull();
    }

    @Test
    void weiToEthAndConvertSecond() {
        // 21,000 × 10^9 wei is 2.1 × 10^13 wei, and one ether is 10^18 wei, so the result is
        // 0.000021.
        assertThat(EthUnitUtils.weiToEth(BigInteger.valueOf(21_000L).multiply(BigInteger.valueOf(1_000_000_000L))))
                .isEqualByComparingTo("0.000021");
        // Going through the system zone and back to an Instant makes the comparison independent of
        // the machine's time zone.
        assertThat(DateUtils.convertSecond(1_700_000_000L).atZone(ZoneId.systemDefault()).toInstant())
                .isEqualTo(Instant.parse("2023-11-14T22:13:20Z"));
    }

    @Test
    void metaTxKeepsSenderSignatureAndAddsDelegateSignature() throws Exception {
        Credentials sender = Credentials.create("4c0ab6625fdd4b97f9725e3f91fdaabefeb6d482746a4af40f53399132fc61c1");
        Credentials delegate = Credentials.create("59c48b242c7b49ba04e5133edc93b6dd7e2eda2f10f252fc0c4c54614391785d");
        RawTransaction inner = RawTransaction.createTransaction(BigInteger.valueOf(7), BigInteger.TEN, BigInteger.valueOf(60_000),
                "0xdac17f958d2ee523a2206206994597c13d831ec7", BigInteger.ZERO, "0xa9059cbb");
        // The sender signs the inner transaction for chain id 128 with an EIP-155 signature.
        String innerHex = Numeric.toHexString(TransactionEncoder.signMessage(inner, 128L, sender));

        // The delegate key goes in as bare hex from BigInteger.toString(16), with no 0x and no
        // leading zeros.
        byte[] raw = MetaTxUtils.getMetaSignedRawTx(innerHex, 1, delegate.getEcKeyPair().getPrivateKey().toString(16), 128L, 5000).getEncoded();
        SignedRawTransaction outer = (SignedRawTransaction) TransactionDecoder.decode(Numeric.toHexString(raw));
        assertThat(outer.getNonce()).isEqualTo(BigInteger.valueOf(7));
        assertThat(outer.getTo()).isEqualTo(inner.getTo());

        // The outer data is the ASCII marker followed by an RLP list holding, in order, 5000, 1,
        // the delegate's v, r and s, and the inner call data.
        byte[] data = Numeric.hexStringToByteArray(outer.getData());
        byte[] prefix = "#MetaTransaction#".getBytes(StandardCharsets.US_ASCII);
        assertThat(Arrays.copyOf(data, prefix.length)).isEqualTo(prefix);
        List<RlpType> meta = ((RlpList) RlpDecoder.decode(Arrays.copyOfRange(data, prefix.length, data.length)).getValues().get(0)).getValues();
        assertThat(((RlpString) meta.get(0)).asPositiveBigInteger()).isEqualTo(BigInteger.valueOf(5000));
        assertThat(((RlpString) meta.get(1)).asPositiveBigInteger()).isEqualTo(BigInteger.ONE);
        assertThat(((RlpString) meta.get(5)).getBytes()).isEqualTo(Numeric.hexStringToByteArray("0xa9059cbb"));

        // The outer signature is the sender's over the original transaction
        SignedRawTransaction original = new SignedRawTransaction(outer.getNonce(), outer.getGasPrice(), outer.getGasLimit(),
                outer.getTo(), outer.getValue(), "0xa9059cbb", outer.getSignatureData());
        assertThat(original.getFrom()).isEqualTo(sender.getAddress());

        // The delegate signed the sender's fields, the sender and its own terms
        byte[] signed = RlpEncoder.encode(new RlpList(RlpString.create(BigInteger.valueOf(7)), RlpString.create(BigInteger.TEN),
                RlpString.create(BigInteger.valueOf(60_000)), RlpString.create(Numeric.hexStringToByteArray(inner.getTo())),
                RlpString.create(BigInteger.ZERO), RlpString.create(Numeric.hexStringToByteArray("0xa9059cbb")),
                RlpString.create(Numeric.hexStringToByteArray(sender.getAddress())), RlpString.create(BigInteger.ONE),
                RlpString.create(BigInteger.valueOf(5000)), RlpString.create(BigInteger.valueOf(128))));
        // v follows EIP-155, v = recId + 35 + 2 × chainId, so with chain 128 a v of 291 or 292
        // gives recId 0 or 1, which becomes the 27-or-28 form that signedMessageToKey expects.
        int recId = ((RlpString) meta.get(2)).asPositiveBigInteger().intValue() - 35 - 2 * 128;
        Sign.SignatureData signature = new Sign.SignatureData((byte) (27 + recId),
                Numeric.toBytesPadded(((RlpString) meta.get(3)).asPositiveBigInteger(), 32),
                Numeric.toBytesPadded(((RlpString) meta.get(4)).asPositiveBigInteger(), 32));
        // Keys.getAddress returns hex without 0x, hence the added prefix.
        assertThat("0x" + Keys.getAddress(Sign.signedMessageToKey(signed, signature))).isEqualTo(delegate.getAddress());
    }

    @Test
    void metaTxRefusesAnotherChainAndFeeOutOfRange() {
        Credentials sender = Credentials.create("4c0ab6625fdd4b97f9725e3f91fdaabefeb6d482746a4af40f53399132fc61c1");
        String innerHex = Numeric.toHexString(TransactionEncoder.signMessage(RawTransaction.createEtherTransaction(
                BigInteger.ONE, BigInteger.TEN, BigInteger.valueOf(21_000), sender.getAddress(), BigInteger.ONE), 128L, sender));
        // The inner transaction was signed for chain 128, so asking for chain 256 is refused.
        assertThatThrownBy(() -> MetaTxUtils.getMetaSignedRawTx(innerHex, 1, "01", 256L, 10))
                .isInstanceOf(IllegalArgumentException.class);
        // 10_001 as the second argument is out of range, while 1 is accepted in the test above.
        assertThatThrownBy(() -> MetaTxUtils.getMetaSignedRawTx(innerHex, 10_001, "01", 128L, 10))
                .isInstanceOf(IllegalArgumentException.class);
    }
}
