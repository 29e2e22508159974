package com.garletia.connector.as2.internal.utils;

import java.security.Provider;
import java.security.Security;

import org.bouncycastle.shaded.jce.provider.BouncyCastleProvider;

/**
 * Gives the security provider the AS2 cryptography runs on.
 */
public class AS2BouncyCastleProvider {

  private static Provider bouncyCastleProvider;

  private AS2BouncyCastleProvider() {}

  /**
   * The BCFIPS provider when it is registered; otherwise the BouncyCastle provider, registered with
   * the JVM on the first call.
   */
  public static synchronized Provider getBouncyCastleProvider() {
    Provider fipsProvider = AS2FipsUtil.getFipsProvider();
    if (fipsProvider != null) {
      return fipsProvider;
    }
    if (bouncyCastleProvider == null) {
      // Ignored when a provider of that name is already registered; the instance serves all the same.
      bouncyCastleProvider = new BouncyCastleProvider();
      Security.addProvider(bouncyCastleProvider);
    }
    return bouncyCastleProvider;
  }
}
