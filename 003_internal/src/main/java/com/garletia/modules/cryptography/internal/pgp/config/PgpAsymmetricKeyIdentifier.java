package com.garletia.modules.cryptography.internal.pgp.config;

import com.garletia.modules.cryptography.internal.pgp.PgpKeystore;

import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.exception.ModuleException;

/**
 * Identifies a key of the keyrings either by its key id in hex (as {@code PgpEncrypter.formatKeyFingerprint} prints
 * it, which the keystore calls a fingerprint) or by a principal (user id) of the key.
 */
public class PgpAsymmetricKeyIdentifier {

  @Parameter
  @Optional
  private String fingerprint;

  @Parameter
  @Optional
  private String principal;

  /**
   * @return the key id this identifier resolves to in the keystore, or null when the keystore holds no such key
   */
  public Long getFingerprint(PgpKeystore keystore) {
    if (fingerprint == null) {
      return keystore.getFingerprintFromPrincipal(principal);
    }
    Long keyId = Long.parseUnsignedLong(fingerprint, 16);
    if (keystore.hasPrivateKey(keyId)) {
      return keyId;
    }
    try {
      keystore.getPublicKey(keyId);
      return keyId;
    } catch (ModuleException e) {
      return null;
    }
  }

  @Override
  public String toString() {
    return fingerprint != null ? "Key with fingerprint '" + fingerprint + "'" : "Key with principal '" + principal + "'";
  }
}
