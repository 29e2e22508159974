package com.garletia.connector.as2.internal.enums;

/**
 * Content ciphers for the CMS enveloped data of an encrypted AS2 message. EncryptionAlgorithmMapper
 * gives each one's OID.
 */
public enum EncryptionAlgorithm implements FipsValidableAlgorithm {

  UNENCRYPTED("unencrypted", true), DES_EDE3_CBC("3DES-CBC", true), RC2_CBC("RC2-CBC", false), AES128_CBC("AES128-CBC",
      true), AES192_CBC("AES192-CBC", true), AES256_CBC("AES256-CBC", true);

  private final String name;
  private final boolean fipsCompliant;

  EncryptionAlgorithm(String name, boolean fipsCompliant) {
    this.name = name;
    this.fipsCompliant = fipsCompliant;
  }

  @Override
  public boolean isFipsCompliant() {
    return fipsCompliant;
  }

  @Override
  public String getName() {
    return name;
  }
}
