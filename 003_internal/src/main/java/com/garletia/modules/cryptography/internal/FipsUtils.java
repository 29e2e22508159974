package com.garletia.modules.cryptography.internal;

import java.security.Provider;
import java.security.Security;
import java.util.Optional;

/**
 * Picks the security provider the cryptographic builders must use when the runtime runs in FIPS mode.
 */
public class FipsUtils {

  private static final String SECURITY_MODEL_PROPERTY = "mule.security.model";
  private static final String FIPS_SECURITY_MODEL = "fips140-2";
  private static final String BC_FIPS_PROVIDER = "BCFIPS";

  private FipsUtils() {}

  /**
   * @return the registered BouncyCastle FIPS provider when the security model is FIPS 140-2, otherwise empty, so the
   *         builders keep their default provider lookup.
   */
  public static Optional<Provider> getBcSecurityProviderIfApplicable() {
    if (FIPS_SECURITY_MODEL.equals(System.getProperty(SECURITY_MODEL_PROPERTY))) {
      return Optional.ofNullable(Security.getProvider(BC_FIPS_PROVIDER));
    }
    return Optional.empty();
  }
}
