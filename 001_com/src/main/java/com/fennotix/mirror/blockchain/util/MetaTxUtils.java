package com.fennotix.mirror.blockchain.util;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.ethereum.core.Transaction;
import org.ethereum.crypto.ECKey;
import org.web3j.crypto.ECKeyPair;
import org.web3j.crypto.Sign;
import org.web3j.crypto.TransactionEncoder;
import org.web3j.rlp.RlpEncoder;
import org.web3j.rlp.RlpList;
import org.web3j.rlp.RlpString;
import org.web3j.utils.Bytes;
import org.web3j.utils.Numeric;

/**
 * Meta transactions as HECO nodes accept them: a delegate pays (part of) the gas of a
 * transaction that the sender signed.
 *
 * <p>The result keeps the sender's nonce, gas price, gas limit, recipient, value and signature,
 * but its data becomes "#MetaTransaction#" followed by RLP[blockExp, feePercent, v, r, s,
 * original data], where (v, r, s) is the delegate's EIP-155 signature over the Keccak-256 hash of
 * RLP[nonce, gasPrice, gasLimit, to, value, original data, sender, feePercent, blockExp,
 * chainId]. The node checks both signatures and refuses the transaction above block blockExp.
 */
public final class MetaTxUtils {

    private static final byte[] META_DATA_PREFIX = "#MetaTransaction#".getBytes(StandardCharsets.US_ASCII);

    /**
     * feePercent is counted in ten-thousandths: 10000 is the whole fee.
     */
    private static final int FEE_PERCENT_BASE = 10000;

    private MetaTxUtils() {
    }

    /**
     * @param signedInnerHex        the sender's EIP-155 signed legacy transaction, hex with or
     *                              without 0x
     * @param feePercent            share of the gas fee the delegate pays, 0 to 10000
     * @param delegatePrivateKeyHex the delegate's private key, hex with or without 0x
     * @param chainId               chain id; must be the one the sender signed for
     * @param blockExp              last block height at which the transaction may be included
     * @return the meta transaction; its getEncoded() is the raw transaction to send
     */
    public static Transaction getMetaSignedRawTx(String signedInnerHex, Integer feePercent, String delegatePrivateKeyHex, long chainId, int blockExp) {
        if (feePercent == null || feePercent < 0 || feePercent > FEE_PERCENT_BASE) {
            throw new IllegalArgumentException("feePercent must be between 0 and " + FEE_PERCENT_BASE);
        }
        Transaction inner = new Transaction(Numeric.hexStringToByteArray(signedInnerHex));
        ECKey.ECDSASignature innerSignature = inner.getSignature();
        if (innerSignature == null) {
            throw new IllegalArgumentException("inner transaction is not signed");
        }
        if (inner.getChainId() == null || inner.getChainId() != chainId) {
            throw new IllegalArgumentException("inner transaction is not signed for chain " + chainId);
        }
        byte[] data = inner.getData() == null ? new byte[0] : inner.getData();

        // What the delegate signs: the sender's fields, the sender, and the delegate's terms
        byte[] signedByDelegate = RlpEncoder.encode(new RlpList(
                RlpString.create(Numeric.toBigInt(inner.getNonce())),
                RlpString.create(Numeric.toBigInt(inner.getGasPrice())),
                RlpString.create(Numeric.toBigInt(inner.getGasLimit())),
                RlpString.create(inner.getReceiveAddress() == null ? new byte[0] : inner.getReceiveAddress()),
                RlpString.create(Numeric.toBigInt(inner.getValue())),
                RlpString.create(data),
                RlpString.create(inner.getSender()),
                RlpString.create(BigInteger.valueOf(feePercent)),
                RlpString.create(BigInteger.valueOf(blockExp)),
                RlpString.create(BigInteger.valueOf(chainId))));
        ECKeyPair delegate = ECKeyPair.create(Numeric.toBigInt(delegatePrivateKeyHex));
        Sign.SignatureData delegateSignature = TransactionEncoder.createEip155SignatureData(
                Sign.signMessage(signedByDelegate, delegate), chainId);

        byte[] metaData = RlpEncoder.encode(new RlpList(
                RlpString.create(BigInteger.valueOf(blockExp)),
                RlpString.create(BigInteger.valueOf(feePercent)),
                RlpString.create(Bytes.trimLeadingZeroes(delegateSignature.getV())),
                RlpString.create(Bytes.trimLeadingZeroes(delegateSignature.getR())),
                RlpString.create(Bytes.trimLeadingZeroes(delegateSignature.getS())),
                RlpString.create(data)));
        byte[] outerData = Arrays.copyOf(META_DATA_PREFIX, META_DATA_PREFIX.length + metaData.length);
        System.arraycopy(metaData, 0, outerData, META_DATA_PREFIX.length, metaData.length);

        return new Transaction(inner.getNonce(), inner.getGasPrice(), inner.getGasLimit(), inner.getReceiveAddress(),
                inner.getValue(), outerData, Numeric.toBytesPadded(innerSignature.r, 32),
                Numeric.toBytesPadded(innerSignature.s, 32), innerSignature.v, inner.getChainId());
    }
}
