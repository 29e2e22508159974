package com.garletia.connector.as2.internal.crypto;

import com.garletia.connector.as2.internal.enums.HashAlgorithm;

import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A builder for PKCS7 SignedData objects
 */
class PKCS7SignatureBlockBuilder {

  private static final Logger LOGGER = LoggerFactory.getLogger(PKCS7SignatureBlockBuilder.class);
  /**
   * build() passes these lists to the block by reference. Calling with* methods after build()
   * therefore changes the block already built.
   */
  private List<Certificate> certificates;
  private List<byte[]> encryptedHashes;
  private List<HashAlgorithm> hashAlgorithms;

  /**
   * Initializes the builder so that after executing {@linkplain #build} the PKCS7
   * created contains no signers and empty certificate set.
   */
  public PKCS7SignatureBlockBuilder() {
    certificates = new ArrayList<>();
    encryptedHashes = new ArrayList<>();
    hashAlgorithms = new ArrayList<>();
  }

  /**
   * Adds the certificate that matches <b>one</b> of the private keys
   * that were used to sign the hash.
   *
   * @param certificate the signer certificate
   * @return the current instance of this {@link PKCS7SignatureBlockBuilder}
   */
  public PKCS7SignatureBlockBuilder withCertificate(Certificate certificate) {
    // Call order matters: certificates, hashes and algorithms are matched by position, so add them
    // in the same signer order.
    certificates.add(certificate);
    return this;
  }

  /**
   * @param encryptedHash the encrypted hash of the signature block.
   * @return the current instance of this {@link PKCS7SignatureBlockBuilder}
   */
  public PKCS7SignatureBlockBuilder withEncryptedHash(byte[] encryptedHash) {
    // Each hash must already be the signer's final signature value; it is embedded as is.
    encryptedHashes.add(encryptedHash);
    return this;
  }

  /**
   * @param algorithm the {@link HashAlgorithm} that was used to create the
   *                  digest of the dataToSign
   * @return the current instance of the builder.
   */
  public PKCS7SignatureBlockBuilder withHashAlgorithm(HashAlgorithm algorithm) {
    hashAlgorithms.add(algorithm);
    return this;
  }

  /**
   * Builds a PKCS7SignatureBlock for the given input, using the configuration
   * from this builder.
   *
   * @return a new {@link PKCS7SignatureBlock} instance based on the provided input
   */
  public PKCS7SignatureBlock build() {
    LOGGER.trace("Building PKCS7 Signature Block");
    // No check is made that the three lists have equal length. The block pairs entries only up to
    // the shortest list.
    PKCS7SignatureBlock pkcs7SignatureBlock = new PKCS7SignatureBlock();
    pkcs7SignatureBlock.setCertificates(certificates);
    pkcs7SignatureBlock.setEncryptedHashes(encryptedHashes);
    pkcs7SignatureBlock.setHashAlgorithms(hashAlgorithms);
    LOGGER.trace("Finished Built PKCS7 Signature Block");
    return pkcs7SignatureBlock;
  }
}
