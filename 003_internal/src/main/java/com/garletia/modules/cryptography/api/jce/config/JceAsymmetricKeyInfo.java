package com.garletia.modules.cryptography.api.jce.config;

import static org.mule.runtime.api.i18n.I18nMessageFactory.createStaticMessage;

import com.garletia.modules.cryptography.internal.errors.CryptoErrors;
import com.garletia.modules.cryptography.internal.jce.JceKeystore;

import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;

import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.exception.ModuleException;

/**
 * A key pair (private key entry with its certificate) stored under an alias of the JCE keystore.
 */
public class JceAsymmetricKeyInfo {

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
   * @return the public key of the certificate under the alias
   */
  public PublicKey getPublicKey(JceKeystore keystore) {
    try {
      Certificate certificate = keystore.getUnderlyingKeyStore().getCertificate(checkedAlias(keystore));
      if (certificate == null) {
        throw new ModuleException(createStaticMessage(String.format("No certificate under alias '%s'", alias)),
                                  CryptoErrors.MISSING_KEY);
      }
      return certificate.getPublicKey();
    } catch (ModuleException e) {
      throw e;
    } catch (Exception e) {
      throw new ModuleException(createStaticMessage("Could not read public key " + alias), CryptoErrors.KEY, e);
    }
  }

  /**
   * @return the private key under the alias, recovered with the key password
   */
  public PrivateKey getPrivateKey(JceKeystore keystore) {
    Key key;
    try {
      key = keystore.getUnderlyingKeyStore().getKey(checkedAlias(keystore), password == null ? null : password.toCharArray());
    } catch (UnrecoverableKeyException e) {
      throw new ModuleException(createStaticMessage("Password is not valid for key " + alias), CryptoErrors.PASSPHRASE, e);
    } catch (ModuleException e) {
      throw e;
    } catch (Exception e) {
      throw new ModuleException(createStaticMessage("Could not read private key " + alias), CryptoErrors.KEY, e);
    }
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
    try {
      return keystore.getUnderlyingKeyStore().getEntry(checkedAlias(keystore),
                                                       password == null ? null
                                                           : new KeyStore.PasswordProtection(password.toCharArray()));
    } catch (UnrecoverableKeyException e) {
      throw new ModuleException(createStaticMessage("Password is not valid for key " + alias), CryptoErrors.PASSPHRASE, e);
    } catch (ModuleException e) {
      throw e;
    } catch (Exception e) {
      throw new ModuleException(createStaticMessage("Could not read keystore entry " + alias), CryptoErrors.KEY, e);
    }
  }

  private String checkedAlias(JceKeystore keystore) throws Exception {
    if (!keystore.getUnderlyingKeyStore().containsAlias(alias)) {
      throw new ModuleException(createStaticMessage(String.format("Alias '%s' was not found in the keystore", alias)),
                                CryptoErrors.MISSING_KEY);
    }
    return alias;
  }
}
