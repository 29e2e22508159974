package com.garletia.modules.cryptography.api.jce.config;

import static org.mule.runtime.api.i18n.I18nMessageFactory.createStaticMessage;

import com.garletia.modules.cryptography.internal.errors.CryptoErrors;
import com.garletia.modules.cryptography.internal.jce.JceKeystore;

import java.security.Key;
import java.security.KeyStore;
import java.security.UnrecoverableKeyException;

import javax.crypto.SecretKey;

import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.exception.ModuleException;

/**
 * A secret key stored under an alias of the JCE keystore.
 */
public class JceSymmetricKeyInfo {

  @Parameter
  private String keyId;

  @Parameter
  private String alias;

  @Parameter
  @Optional
  private String password;

  public String getKeyId() {
    return keyId;
  }

  /**
   * @return the secret key under the alias, recovered with the key password
   */
  public Key getSymmetricKey(JceKeystore keystore) {
    Key key;
    try {
      KeyStore keyStore = keystore.getUnderlyingKeyStore();
      if (!keyStore.containsAlias(alias)) {
        throw new ModuleException(createStaticMessage(String.format("Alias '%s' was not found in the keystore", alias)),
                                  CryptoErrors.MISSING_KEY);
      }
      key = keyStore.getKey(alias, password == null ? null : password.toCharArray());
    } catch (UnrecoverableKeyException e) {
      throw new ModuleException(createStaticMessage("Password is not valid for key " + alias), CryptoErrors.PASSPHRASE, e);
    } catch (ModuleException e) {
      throw e;
    } catch (Exception e) {
      throw new ModuleException(createStaticMessage("Could not read secret key " + alias), CryptoErrors.KEY, e);
    }
    if (!(key instanceof SecretKey)) {
      throw new ModuleException(createStaticMessage(String.format("Key under alias '%s' is not a secret key", alias)),
                                CryptoErrors.KEY);
    }
    return key;
  }
}
