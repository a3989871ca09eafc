/*
 * Decodes a recipient address and an amount from a hex call-data string by slicing fixed
 * 64-character words after an 8-character prefix.
 */
package org.tron.trident.abi;

import java.math.BigInteger;

import org.tron.trident.abi.datatypes.Address;
import org.tron.trident.abi.datatypes.generated.Uint256;

/**
 * 解析契约参数的收款地址，数量
 */
public class TypeDecoderUtil {

    /**
     * 解析收款地址
     * @param hash 截断后的hash
     * @return 实际数据
     */
    public static String decodeAddress(String hash) {
        // Takes characters 8 to 72, the first word.
        Address address = TypeDecoder.decodeAddress(hash.substring(8, 64 + 8));
        return address.getValue();
    }

    /**
     * Reads the second word, characters 72 to 136, as an unsigned 256-bit value; shorter input
     * throws StringIndexOutOfBoundsException.
     */
    public static BigInteger decodeNumeric(String hash) {
        // Decode formatted value
        Uint256 rawAmount = TypeDecoder.decodeNumeric(hash.substring(72, 64 + 72), Uint256.class);
        return rawAmount.getValue();
    }
}
