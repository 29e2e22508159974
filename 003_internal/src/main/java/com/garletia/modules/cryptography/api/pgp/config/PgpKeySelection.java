package com.garletia.modules.cryptography.api.pgp.config;

import com.garletia.modules.cryptography.internal.pgp.config.PgpConfiguration;

import org.mule.runtime.extension.api.annotation.param.Parameter;

/**
 * Operation parameter naming the configured key to use.
 */
public class PgpKeySelection {

  @Parameter
  private String keyId;

  /**
   * @return the key info configured under this selection's key id, or a MISSING_KEY error
   */
  public PgpKeyInfo getKeyInfo(PgpConfiguration config) {
    return config.getKeyInfoFromId(keyId);
  }
}
