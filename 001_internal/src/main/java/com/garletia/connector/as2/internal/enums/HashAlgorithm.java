package com.garletia.connector.as2.internal.enums;

/**
 * Digest algorithms for signatures and MICs. Each constant name followed by "withRSA" gives the
 * signature algorithm name, e.g. SHA256withRSA.
 */
public enum HashAlgorithm implements FipsValidableAlgorithm {

  MD5("MD5", "md5", false), SHA1("SHA-1", "sha1", true), SHA224("SHA-224", "sha-224", true), SHA256("SHA-256",
      "sha-256", true), SHA384("SHA-384", "sha-384", true), SHA512("SHA-512", "sha-512", true),

  /**
   * No signature: needs no digest, so it never reaches the digest code.
   */
  UNSIGNED("unsigned", "unsigned", true);

  private final String algorithm;
  private final String algorithmForHeader;
  private final boolean fipsCompliant;

  HashAlgorithm(String algorithm, String algorithmForHeader, boolean fipsCompliant) {
    this.algorithm = algorithm;
    this.algorithmForHeader = algorithmForHeader;
    this.fipsCompliant = fipsCompliant;
  }

  /**
   * The digest name as BouncyCastle knows it, e.g. "SHA-256".
   */
  public String algorithm() {
    return algorithm;
  }

  /**
   * The name used in micalg parameters and MDN fields, e.g. "sha-256".
   */
  public String getAlgorithmForheader() {
    return algorithmForHeader;
  }

  @Override
  public boolean isFipsCompliant() {
    return fipsCompliant;
  }

  @Override
  public String getName() {
    return algorithm;
  }

  /**
   * Case-insensitive over the digest name, the header name and the constant name, so "SHA-1",
   * "sha1" and "sha-256" are all found. Null or unknown input returns null.
   */
  public static HashAlgorithm findByAlgorithm(String algorithm) {
    if (algorithm == null) {
      return null;
    }
    String name = algorithm.trim();
    for (HashAlgorithm hashAlgorithm : values()) {
      if (hashAlgorithm.algorithm.equalsIgnoreCase(name) || hashAlgorithm.algorithmForHeader.equalsIgnoreCase(name)
          || hashAlgorithm.name().equalsIgnoreCase(name)) {
        return hashAlgorithm;
      }
    }
    return null;
  }
}
