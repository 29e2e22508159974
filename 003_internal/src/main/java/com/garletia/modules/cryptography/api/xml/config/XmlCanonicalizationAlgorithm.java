package com.garletia.modules.cryptography.api.xml.config;

import javax.xml.crypto.dsig.CanonicalizationMethod;

/**
 * Canonicalization methods for XML signatures and encryption.
 */
public enum XmlCanonicalizationAlgorithm {
  INCLUSIVE(CanonicalizationMethod.INCLUSIVE),
  INCLUSIVE_WITH_COMMENTS(CanonicalizationMethod.INCLUSIVE_WITH_COMMENTS),
  EXCLUSIVE(CanonicalizationMethod.EXCLUSIVE),
  EXCLUSIVE_WITH_COMMENTS(CanonicalizationMethod.EXCLUSIVE_WITH_COMMENTS);

  private final String algorithm;

  XmlCanonicalizationAlgorithm(String algorithm) {
    this.algorithm = algorithm;
  }

  /**
   * @return the XML-DSig URI of the canonicalization method
   */
  public String getAlgorithm() {
    return algorithm;
  }
}
