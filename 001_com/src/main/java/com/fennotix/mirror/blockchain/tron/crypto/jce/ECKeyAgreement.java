package com.fennotix.mirror.blockchain.tron.crypto.jce;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;

import javax.crypto.KeyAgreement;

public final class ECKeyAgreement {
   /**
    * Must stay equal to the "ECDH" literals used in the getInstance methods.
    */
   public static final String ALGORITHM = "ECDH";
   private static final String algorithmAssertionMsg = "Assumed the JRE supports EC key agreement";

   private ECKeyAgreement() {
   }

   /**
    * Every call returns a new KeyAgreement. A missing ECDH algorithm is turned into an
    * AssertionError because the JRE is expected to provide it.
    */
   public static KeyAgreement getInstance() {
      try {
         return KeyAgreement.getInstance("ECDH");
      } catch (NoSuchAlgorithmException ex) {
         throw new AssertionError("Assumed the JRE supports EC key agreement", ex);
      }
   }

   /**
    * An unknown provider name still surfaces as NoSuchProviderException to the caller.
    */
   public static KeyAgreement getInstance(final String provider) throws NoSuchProviderException {
      try {
         return KeyAgreement.getInstance("ECDH", provider);
      } catch (NoSuchAlgorithmException ex) {
         throw new AssertionError("Assumed the JRE supports EC key agreement", ex);
      }
   }

   public static KeyAgreement getInstance(final Provider provider) {
      try {
         return KeyAgreement.getInstance("ECDH", provider);
      } catch (NoSuchAlgorithmException ex) {
         throw new AssertionError("Assumed the JRE supports EC key agreement", ex);
      }
   }
}
