/*
 * Interface for incremental hash functions: bytes go in through the update overloads and the
 * result comes from a digest overload, while copy and reset support reusing hashing state.
 */
package com.fennotix.mirror.blockchain.tron.crypto.cryptohash;

public interface Digest {
    void update(final byte input);

    void update(final byte[] input);

    void update(final byte[] input, final int offset, final int len);

    byte[] digest();

    byte[] digest(final byte[] input);

    int digest(final byte[] buf, final int offset, final int len);

    int getDigestLength();

    void reset();

    Digest copy();

    int getBlockLength();

    String toString();
}
