/*
 * Loads a keystore of the given type once, in the constructor, and then hands out the loaded
 * KeyStore. Any failure, including a path that resolves to no stream, is rethrown wrapped in a
 * MuleRuntimeException.
 */
package com.garletia.modules.cryptography.internal.jce;

import java.io.InputStream;
import java.security.KeyStore;

import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.util.Preconditions;
import org.mule.runtime.core.api.util.IOUtils;

/**
 * Holds the keystore of a JCE configuration, loaded from a file path or the class path.
 */
public class JceKeystore {

  private final KeyStore keyStore;

  public JceKeystore(String keystorePath, String type, String password) {
    try (InputStream inputStream = IOUtils.getResourceAsStream(keystorePath, getClass())) {
      Preconditions.checkArgument(inputStream != null, () -> String.format("Keystore '%s' does not exist", keystorePath));
      keyStore = KeyStore.getInstance(type);
      // A null password loads the store without a password check instead of failing.
      keyStore.load(inputStream, password == null ? null : password.toCharArray());
    } catch (Exception e) {
      throw new MuleRuntimeException(e);
    }
  }

  public KeyStore getUnderlyingKeyStore() {
    return keyStore;
  }
}
