package com.garletia.modules.cryptography.api.jce.config;

import static org.mule.runtime.api.i18n.I18nMessageFactory.createStaticMessage;

import com.garletia.modules.cryptography.internal.errors.CryptoErrors;
import com.garletia.modules.cryptography.internal.jce.JceKeystore;

import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;

import org.mule.runtime.extension.api.exception.ModuleException;

/**
 * A key pair (private key entry with its certificate) stored under an alias of the JCE keystore.
 */
public class JceAsymmetricKeyInfo extends JceKeyInfo {

  /**
   * @return the public key of the certificate under the alias
   */
  public PublicKey getPublicKey(JceKeystore keystore) {
    Certificate certificate = read(keystore, "public key", keyStore -> keyStore.getCertificate(alias));
    if (certificate == null) {
      throw new ModuleException(createStaticMessage(String.format("No certificate under alias '%s'", alias)),
                                CryptoErrors.MISSING_KEY);
    }
    return certificate.getPublicKey();
  }

  /**
   * @return the private key under the alias, recovered with the key password
   */
  public PrivateKey getPrivateKey(JceKeystore keystore) {
    Key key = read(keystore, "private key", keyStore -> keyStore.getKey(alias, passwordChars()));
    if (!(key instanceof PrivateKey)) {
      throw new ModuleException(createStaticMessage(String.format("Key under alias '%s' is not a private key", alias)),
                                CryptoErrors.KEY);
    }
    return (PrivateKey) key;
  }

  /**
   * @return the keystore entry under the alias (a private key entry with its certificate chain)
   */
  public KeyStore.Entry getEntry(JceKeystore keystore) {
    return read(keystore, "keystore entry",
                keyStore -> keyStore.getEntry(alias, password == null ? null : new KeyStore.PasswordProtection(passwordChars())));
  }
}
