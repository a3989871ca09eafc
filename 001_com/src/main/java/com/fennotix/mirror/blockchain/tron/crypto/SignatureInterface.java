/*
 * Contract for signature objects that can check whether their own component values are valid.
 */
package com.fennotix.mirror.blockchain.tron.crypto;

public interface SignatureInterface {
    boolean validateComponents();
}
