package com.fennotix.mirror.blockchain.tron.crypto;

import java.math.BigInteger;

import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.digests.KeccakDigest;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

/**
 * A secp256k1 key in TRON's conventions: the address is 0x41 followed by the last 20 bytes of the
 * Keccak-256 hash of the uncompressed public key without its 0x04 prefix.
 */
public class ECKey {

    /**
     * First byte of every TRON mainnet address.
     */
    public static final byte ADDRESS_PREFIX = 0x41;

    private static final X9ECParameters CURVE = CustomNamedCurves.getByName("secp256k1");

    private final BigInteger priv;

    private final ECPoint pub;

    /**
     * @param key          32-byte private key when isPrivateKey is true, otherwise an encoded
     *                     (compressed or uncompressed) public key
     * @param isPrivateKey whether key is the private key
     */
    public ECKey(byte[] key, boolean isPrivateKey) {
        if (isPrivateKey) {
            BigInteger d = new BigInteger(1, key);
            if (d.signum() == 0 || d.compareTo(CURVE.getN()) >= 0) {
                throw new IllegalArgumentException("private key out of range");
            }
            this.priv = d;
            this.pub = CURVE.getG().multiply(d).normalize();
        } else {
            this.priv = null;
            this.pub = CURVE.getCurve().decodePoint(key).normalize();
        }
    }

    /**
     * 21 bytes: 0x41 and the last 20 bytes of keccak256(x || y).
     */
    public byte[] getAddress() {
        byte[] uncompressed = pub.getEncoded(false);
        KeccakDigest keccak = new KeccakDigest(256);
        keccak.update(uncompressed, 1, uncompressed.length - 1);
        byte[] hash = new byte[32];
        keccak.doFinal(hash, 0);
        byte[] address = new byte[21];
        address[0] = ADDRESS_PREFIX;
        System.arraycopy(hash, 12, address, 1, 20);
        return address;
    }

    /**
     * The private key as 32 big-endian bytes (left padded with zeros), or null for a public-only
     * key.
     */
    public byte[] getPrivateKey() {
        return priv == null ? null : BigIntegers.asUnsignedByteArray(32, priv);
    }

    /**
     * The uncompressed public key, 65 bytes starting with 0x04.
     */
    public byte[] getPubKey() {
        return pub.getEncoded(false);
    }
}
