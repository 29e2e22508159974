/*
 * Maps each selectable PGP symmetric cipher to its OpenPGP numeric algorithm tag, exposed through
 * getNumericId.
 */
package com.garletia.modules.cryptography.api.pgp.config;

import org.bouncycastle.shaded.bcpg.SymmetricKeyAlgorithmTags;

/**
 * Symmetric ciphers for PGP encryption, by their OpenPGP algorithm tag.
 */
public enum PgpEncryptionAlgorithm {
  IDEA(SymmetricKeyAlgorithmTags.IDEA),
  TRIPLE_DES(SymmetricKeyAlgorithmTags.TRIPLE_DES),
  CAST5(SymmetricKeyAlgorithmTags.CAST5),
  BLOWFISH(SymmetricKeyAlgorithmTags.BLOWFISH),
  DES(SymmetricKeyAlgorithmTags.DES),
  AES_128(SymmetricKeyAlgorithmTags.AES_128),
  AES_192(SymmetricKeyAlgorithmTags.AES_192),
  AES_256(SymmetricKeyAlgorithmTags.AES_256),
  TWOFISH(SymmetricKeyAlgorithmTags.TWOFISH),
  CAMELLIA_128(SymmetricKeyAlgorithmTags.CAMELLIA_128),
  CAMELLIA_192(SymmetricKeyAlgorithmTags.CAMELLIA_192),
  CAMELLIA_256(SymmetricKeyAlgorithmTags.CAMELLIA_256);

  /**
   * Comes from BouncyCastle's SymmetricKeyAlgorithmTags, so it holds the OpenPGP tag, not the enum
   * ordinal.
   */
  private final int numericId;

  PgpEncryptionAlgorithm(int numericId) {
    this.numericId = numericId;
  }

  public int getNumericId() {
    return numericId;
  }
}
