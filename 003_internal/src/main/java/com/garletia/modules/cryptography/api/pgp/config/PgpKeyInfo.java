package com.garletia.modules.cryptography.api.pgp.config;

import com.garletia.modules.cryptography.internal.pgp.PgpKeystore;

import org.bouncycastle.shaded.openpgp.PGPPrivateKey;
import org.bouncycastle.shaded.openpgp.PGPPublicKey;
import org.mule.runtime.extension.api.annotation.param.Parameter;

/**
 * A key configured in the PGP configuration, referenced by operations through its {@code keyId}.
 */
public abstract class PgpKeyInfo {

  @Parameter
  private String keyId;

  public String getKeyId() {
    return keyId;
  }

  public abstract boolean isSymmetric();

  /**
   * @return the public key this key info stands for, looked up in the keystore
   */
  public abstract PGPPublicKey getPublicKey(PgpKeystore keystore);

  /**
   * @return the private key this key info stands for, decrypted with its passphrase
   */
  public abstract PGPPrivateKey getPrivateKey(PgpKeystore keystore);
}
