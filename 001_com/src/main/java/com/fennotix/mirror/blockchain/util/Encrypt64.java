package com.fennotix.mirror.blockchain.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

/**
 * Storage form of mnemonics and private keys: "E64:" followed by URL-safe Base64 (no padding) of
 * one kind byte ('M' mnemonic, 'K' private key), the UTF-8 value and the first 4 bytes of the
 * SHA-256 of kind byte plus value. It is a reversible encoding, not a cipher. Decoding checks
 * marker, kind and checksum, so text that encode did not produce (a plain key, plain words, a
 * mnemonic given as a key) decodes to null.
 */
public final class Encrypt64 {

    private static final String MARKER = "E64:";

    private static final byte KIND_MNEMONIC = 'M';

    private static final byte KIND_PRIVATE_KEY = 'K';

    private static final int CHECKSUM_LENGTH = 4;

    private Encrypt64() {
    }

    /**
     * The words are joined by single spaces, so a word must not itself contain a space.
     */
    public static String encodeMnemonic(List<String> mnemonicList) {
        if (mnemonicList == null) {
            return null;
        }
        return encode(KIND_MNEMONIC, String.join(" ", mnemonicList));
    }

    public static List<String> decodeMnemonic(String mnemonic) {
        String words = decode(KIND_MNEMONIC, mnemonic);
        if (words == null || words.isEmpty()) {
            return null;
        }
        return new ArrayList<>(Arrays.asList(words.split(" ")));
    }

    public static String encodePrivateKey(String privateKey) {
        if (privateKey == null) {
            return null;
        }
        return encode(KIND_PRIVATE_KEY, privateKey);
    }

    public static String decodePrivateKey(String privateKey) {
        return decode(KIND_PRIVATE_KEY, privateKey);
    }

    private static String encode(byte kind, String value) {
        byte[] data = value.getBytes(StandardCharsets.UTF_8);
        byte[] body = new byte[1 + data.length + CHECKSUM_LENGTH];
        body[0] = kind;
        System.arraycopy(data, 0, body, 1, data.length);
        System.arraycopy(checksum(body, 1 + data.length), 0, body, 1 + data.length, CHECKSUM_LENGTH);
        return MARKER + Base64.getUrlEncoder().withoutPadding().encodeToString(body);
    }

    private static String decode(byte kind, String text) {
        if (text == null || !text.startsWith(MARKER)) {
            return null;
        }
        String base64 = text.substring(MARKER.length());
        byte[] body;
        try {
            body = Base64.getUrlDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            return null;
        }
        // The decoder ignores stray low bits in the last character: only the canonical text counts
        if (!Base64.getUrlEncoder().withoutPadding().encodeToString(body).equals(base64)) {
            return null;
        }
        if (body.length <= CHECKSUM_LENGTH || body[0] != kind) {
            return null;
        }
        int valueEnd = body.length - CHECKSUM_LENGTH;
        byte[] expected = checksum(body, valueEnd);
        if (!MessageDigest.isEqual(expected, Arrays.copyOfRange(body, valueEnd, body.length))) {
            return null;
        }
        return new String(body, 1, valueEnd - 1, StandardCharsets.UTF_8);
    }

    private static byte[] checksum(byte[] body, int length) {
        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            sha256.update(body, 0, length);
            return Arrays.copyOf(sha256.digest(), CHECKSUM_LENGTH);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }
}
