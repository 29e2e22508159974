package com.garletia.modules.cryptography.api.xml.config;

import org.apache.xml.security.encryption.XMLCipher;

/**
 * Key transport algorithms that wrap an ephemeral symmetric key with an RSA public key.
 */
public enum XmlKeyEncryptionAlgorithm {
  RSA_v1dot5(XMLCipher.RSA_v1dot5),
  RSA_OAEP(XMLCipher.RSA_OAEP),
  RSA_OAEP_11(XMLCipher.RSA_OAEP_11);

  private final String algorithm;

  XmlKeyEncryptionAlgorithm(String algorithm) {
    this.algorithm = algorithm;
  }

  /**
   * @return the XML-Enc URI of the key transport algorithm
   */
  public String getAlgorithm() {
    return algorithm;
  }
}
