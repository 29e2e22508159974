package com.garletia.modules.cryptography.api.jce.config;

import static org.mule.runtime.api.i18n.I18nMessageFactory.createStaticMessage;

import com.garletia.modules.cryptography.internal.errors.CryptoErrors;
import com.garletia.modules.cryptography.internal.jce.JceKeystore;

import java.security.KeyStore;
import java.security.UnrecoverableKeyException;

import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.exception.ModuleException;

/**
 * A key stored under an alias of the JCE keystore, referenced by operations through its {@code keyId}.
 */
public abstract class JceKeyInfo {

  @Parameter
  private String keyId;

  @Parameter
  protected String alias;

  @Parameter
  @Optional
  protected String password;

  public String getKeyId() {
    return keyId;
  }

  protected interface KeyStoreReader<T> {

    T read(KeyStore keyStore) throws Exception;
  }

  /**
   * Reads what is under the alias: a missing alias is a MISSING_KEY error, a wrong password a PASSPHRASE error and
   * any other fault a KEY error.
   */
  protected <T> T read(JceKeystore keystore, String what, KeyStoreReader<T> reader) {
    try {
      KeyStore keyStore = keystore.getUnderlyingKeyStore();
      if (!keyStore.containsAlias(alias)) {
        throw new ModuleException(createStaticMessage(String.format("Alias '%s' was not found in the keystore", alias)),
                                  CryptoErrors.MISSING_KEY);
      }
      return reader.read(keyStore);
    } catch (UnrecoverableKeyException e) {
      throw new ModuleException(createStaticMessage("Password is not valid for key " + alias), CryptoErrors.PASSPHRASE, e);
    } catch (ModuleException e) {
      throw e;
    } catch (Exception e) {
      throw new ModuleException(createStaticMessage("Could not read " + what + " " + alias), CryptoErrors.KEY, e);
    }
  }

  protected char[] passwordChars() {
    return password == null ? null : password.toCharArray();
  }
}
