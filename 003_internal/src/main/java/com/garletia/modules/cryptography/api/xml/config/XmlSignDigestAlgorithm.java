package com.garletia.modules.cryptography.api.xml.config;

import javax.xml.crypto.dsig.DigestMethod;

/**
 * Digest algorithms of XML signature references (also the OAEP digest of ephemeral key transport).
 */
public enum XmlSignDigestAlgorithm {
  SHA1(DigestMethod.SHA1),
  SHA256(DigestMethod.SHA256),
  SHA384(DigestMethod.SHA384),
  SHA512(DigestMethod.SHA512);

  private final String algorithm;

  XmlSignDigestAlgorithm(String algorithm) {
    this.algorithm = algorithm;
  }

  /**
   * @return the XML-DSig URI of the digest method
   */
  public String getAlgorithm() {
    return algorithm;
  }
}
