/*
 * Binds a configured key id to one key pair in the PGP keystore. The identifier group resolves to
 * a fingerprint against the keystore. That fingerprint then drives both the public key lookup and
 * the decryption of the private key.
 */
package com.garletia.modules.cryptography.api.pgp.config;

import com.garletia.modules.cryptography.internal.pgp.PgpKeystore;
import com.garletia.modules.cryptography.internal.pgp.config.PgpAsymmetricKeyIdentifier;

import java.util.Optional;

import org.bouncycastle.shaded.openpgp.PGPPrivateKey;
import org.bouncycastle.shaded.openpgp.PGPPublicKey;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;

/**
 * A key pair from the configured keyrings, chosen by its key id or by a principal (user id).
 */
public class PgpAsymmetricKeyInfo extends PgpKeyInfo {

  @ParameterGroup(name = "Key identifier")
  private PgpAsymmetricKeyIdentifier keyIdentifier;

  @Parameter
  @org.mule.runtime.extension.api.annotation.param.Optional
  private String passphrase;

  public PgpAsymmetricKeyIdentifier getKeyIdentifier() {
    return keyIdentifier;
  }

  public String getPassphrase() {
    return passphrase;
  }

  @Override
  public boolean isSymmetric() {
    return false;
  }

  @Override
  public PGPPublicKey getPublicKey(PgpKeystore keystore) {
    return keystore.getPublicKey(keyIdentifier.getFingerprint(keystore));
  }

  @Override
  public PGPPrivateKey getPrivateKey(PgpKeystore keystore) {
    // A missing passphrase is passed as Optional.empty() rather than null.
    return keystore.decryptPrivateKey(keyIdentifier.getFingerprint(keystore), Optional.ofNullable(passphrase));
  }
}
