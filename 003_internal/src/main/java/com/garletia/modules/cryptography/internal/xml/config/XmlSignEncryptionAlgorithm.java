package com.garletia.modules.cryptography.internal.xml.config;

import javax.xml.crypto.dsig.SignatureMethod;

/**
 * Signature methods for XML signatures, chosen by the algorithm of the signing key.
 */
public enum XmlSignEncryptionAlgorithm {
  RSA_SHA1(SignatureMethod.RSA_SHA1),
  RSA_SHA256(SignatureMethod.RSA_SHA256),
  DSA_SHA1(SignatureMethod.DSA_SHA1),
  ECDSA_SHA256(SignatureMethod.ECDSA_SHA256);

  private final String algorithm;

  XmlSignEncryptionAlgorithm(String algorithm) {
    this.algorithm = algorithm;
  }

  /**
   * @return the XML-DSig URI of the signature method
   */
  public String getAlgorithm() {
    return algorithm;
  }
}
