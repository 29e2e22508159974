/*
 * Host configuration whose parameters are injected first; initialise() then builds the JceKeystore
 * from them. Until initialise() runs, getKeystore() returns null. A load failure surfaces as an
 * InitialisationException, so a bad path, type or password stops the configuration from starting.
 */
package com.garletia.modules.cryptography.internal.jce.config;

import com.garletia.modules.cryptography.internal.jce.JceKeystore;

import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.meta.model.display.PathModel;
import org.mule.runtime.extension.api.annotation.Configuration;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Path;

/**
 * Configuration over a JCE keystore (file path or class path), loaded when the configuration is initialised.
 */
@Configuration(name = "jce")
public class JceConfiguration implements Initialisable {

  @Parameter
  @Path(type = PathModel.Type.FILE, location = PathModel.Location.EMBEDDED)
  private String keystore;

  /**
   * Keystore type name passed to KeyStore.getInstance; it is PKCS12 when not set.
   */
  @Parameter
  @Optional(defaultValue = "PKCS12")
  private String type;

  /**
   * When this is left unset, the keystore is loaded with a null password.
   */
  @Parameter
  @Optional
  private String password;

  private JceKeystore jceKeystore;

  @Override
  public void initialise() throws InitialisationException {
    try {
      jceKeystore = new JceKeystore(keystore, type, password);
    } catch (Exception e) {
      throw new InitialisationException(e, this);
    }
  }

  public JceKeystore getKeystore() {
    return jceKeystore;
  }
}
