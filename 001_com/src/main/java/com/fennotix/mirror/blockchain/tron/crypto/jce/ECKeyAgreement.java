/*
 * Factory for ECDH KeyAgreement instances from the default provider or a named or given JCA
 * provider, turning a missing algorithm into an AssertionError.
 */
package com.fennotix.mirror.blockchain.tron.crypto.jce;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;

import javax.crypto.KeyAgreement;

public final class ECKeyAgreement {
   public static final String ALGORITHM = "ECDH";
   private static final String algorithmAssertionMsg = "Assumed the JRE supports EC key agreement";

   private ECKeyAgreement() {
   }

   /**
    * Each call returns a new, uninitialised KeyAgreement; callers must init it with a private key
    * before use.
    */
   public static KeyAgreement getInstance() {
      try {
         return KeyAgreement.getInstance(ALGORITHM);
      } catch (NoSuchAlgorithmException ex) {
         throw new AssertionError(algorithmAssertionMsg, ex);
      }
   }

   /**
    * Only the provider lookup can fail with a checked exception: NoSuchProviderException
    * propagates when no provider with that name is installed.
    */
   public static KeyAgreement getInstance(final String provider) throws NoSuchProviderException {
      try {
         return KeyAgreement.getInstance(ALGORITHM, provider);
      } catch (NoSuchAlgorithmException ex) {
         throw new AssertionError(algorithmAssertionMsg, ex);
      }
   }

   public static KeyAgreement getInstance(final Provider provider) {
      try {
         return KeyAgreement.getInstance(ALGORITHM, provider);
      } catch (NoSuchAlgorithmException ex) {
         throw new AssertionError(algorithmAssertionMsg, ex);
      }
   }
}
