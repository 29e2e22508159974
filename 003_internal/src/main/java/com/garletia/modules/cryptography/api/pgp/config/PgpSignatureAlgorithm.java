/*
 * Maps each selectable PGP signature hash to its OpenPGP hash algorithm tag. getNumericId returns
 * the HashAlgorithmTags value, not the enum ordinal.
 */
package com.garletia.modules.cryptography.api.pgp.config;

import org.bouncycastle.shaded.bcpg.HashAlgorithmTags;

/**
 * Hash algorithms for PGP signatures, by their OpenPGP algorithm tag.
 */
public enum PgpSignatureAlgorithm {
  MD5(HashAlgorithmTags.MD5),
  SHA1(HashAlgorithmTags.SHA1),
  RIPEMD160(HashAlgorithmTags.RIPEMD160),
  SHA224(HashAlgorithmTags.SHA224),
  SHA256(HashAlgorithmTags.SHA256),
  SHA384(HashAlgorithmTags.SHA384),
  SHA512(HashAlgorithmTags.SHA512);

  private final int numericId;

  PgpSignatureAlgorithm(int numericId) {
    this.numericId = numericId;
  }

  public int getNumericId() {
    return numericId;
  }
}
