package com.garletia.modules.cryptography.api.jce.config;

import static org.mule.runtime.api.i18n.I18nMessageFactory.createStaticMessage;

import com.garletia.modules.cryptography.internal.errors.CryptoErrors;
import com.garletia.modules.cryptography.internal.jce.JceKeystore;

import java.security.Key;

import javax.crypto.SecretKey;

import org.mule.runtime.extension.api.exception.ModuleException;

/**
 * A secret key stored under an alias of the JCE keystore.
 */
public class JceSymmetricKeyInfo extends JceKeyInfo {

  /**
   * @return the secret key under the alias, recovered with the key password
   */
  public Key getSymmetricKey(JceKeystore keystore) {
    Key key = read(keystore, "secret key", keyStore -> keyStore.getKey(alias, passwordChars()));
    if (!(key instanceof SecretKey)) {
      throw new ModuleException(createStaticMessage(String.format("Key under alias '%s' is not a secret key", alias)),
                                CryptoErrors.KEY);
    }
    return key;
  }
}
