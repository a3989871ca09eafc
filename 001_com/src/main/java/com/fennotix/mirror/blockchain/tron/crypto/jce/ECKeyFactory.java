/*
 * Supplies JCA KeyFactory instances for the EC algorithm, from the default provider or a given
 * one, with a missing algorithm raised as AssertionError.
 */
package com.fennotix.mirror.blockchain.tron.crypto.jce;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;

public final class ECKeyFactory {
   public static final String ALGORITHM = "EC";
   private static final String algorithmAssertionMsg = "Assumed the JRE supports EC key factories";

   private ECKeyFactory() {
   }

   /**
    * Returns the same default-provider factory on every call, whereas the provider overloads build
    * a new one each time.
    */
   public static KeyFactory getInstance() {
      return ECKeyFactory.Holder.INSTANCE;
   }

   public static KeyFactory getInstance(final String provider) throws NoSuchProviderException {
      try {
         return KeyFactory.getInstance(ALGORITHM, provider);
      } catch (NoSuchAlgorithmException ex) {
         throw new AssertionError(algorithmAssertionMsg, ex);
      }
   }

   public static KeyFactory getInstance(final Provider provider) {
      try {
         return KeyFactory.getInstance(ALGORITHM, provider);
      } catch (NoSuchAlgorithmException ex) {
         throw new AssertionError(algorithmAssertionMsg, ex);
      }
   }

   // Lazily initialised shared default-provider factory
   private static class Holder {
      private static final KeyFactory INSTANCE;

      static {
         try {
            INSTANCE = KeyFactory.getInstance(ALGORITHM);
         } catch (NoSuchAlgorithmException ex) {
            // AssertionError is an Error, so it escapes the static initializer unwrapped on first
            // use of getInstance(); any later call then fails with NoClassDefFoundError because
            // Holder never finished initialising.
            throw new AssertionError(algorithmAssertionMsg, ex);
         }
      }
   }
}
