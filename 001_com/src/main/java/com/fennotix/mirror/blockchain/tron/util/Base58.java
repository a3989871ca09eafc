package com.fennotix.mirror.blockchain.tron.util;

import java.util.Arrays;

import org.bitcoinj.core.AddressFormatException;
import org.bitcoinj.core.Sha256Hash;

/**
 * Base58Check as TRON writes addresses: the payload followed by the first 4 bytes of its double
 * SHA-256, in the Bitcoin Base58 alphabet.
 */
public final class Base58 {

    private static final int CHECKSUM_LENGTH = 4;

    private Base58() {
    }

    public static String encode58Check(byte[] input) {
        byte[] hash = Sha256Hash.hashTwice(input);
        byte[] inputCheck = Arrays.copyOf(input, input.length + CHECKSUM_LENGTH);
        System.arraycopy(hash, 0, inputCheck, input.length, CHECKSUM_LENGTH);
        return org.bitcoinj.core.Base58.encode(inputCheck);
    }

    /**
     * The payload, or null for blank input, a character outside the alphabet, or a wrong
     * checksum.
     */
    public static byte[] decodeFromBase58Check(String input) {
        if (input == null || input.trim().isEmpty()) {
            return null;
        }
        byte[] decodeCheck;
        try {
            decodeCheck = org.bitcoinj.core.Base58.decode(input);
        } catch (AddressFormatException e) {
            return null;
        }
        if (decodeCheck.length <= CHECKSUM_LENGTH) {
            return null;
        }
        byte[] payload = Arrays.copyOf(decodeCheck, decodeCheck.length - CHECKSUM_LENGTH);
        byte[] hash = Sha256Hash.hashTwice(payload);
        for (int i = 0; i < CHECKSUM_LENGTH; i++) {
            if (hash[i] != decodeCheck[payload.length + i]) {
                return null;
            }
        }
        return payload;
    }
}
