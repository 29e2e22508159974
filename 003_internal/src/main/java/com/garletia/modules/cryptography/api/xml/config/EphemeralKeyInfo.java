package com.garletia.modules.cryptography.api.xml.config;

import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.KeyGenerator;

import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;

/**
 * How the one-time symmetric key of an asymmetric XML encryption is made and wrapped with the recipient's public key.
 */
public class EphemeralKeyInfo {

  @Parameter
  @Optional(defaultValue = "RSA_OAEP")
  private XmlKeyEncryptionAlgorithm encryptionAlgorithm;

  @Parameter
  @Optional(defaultValue = "INCLUSIVE")
  private XmlCanonicalizationAlgorithm c14nAlgorithm;

  @Parameter
  @Optional(defaultValue = "SHA256")
  private XmlSignDigestAlgorithm digestAlgorithm;

  /**
   * @return a new random key for the given cipher
   */
  public Key createSymmetricKey(XmlEncryptionAlgorithm algorithm) throws NoSuchAlgorithmException {
    KeyGenerator keyGenerator = KeyGenerator.getInstance(algorithm.getInfo().getKeyAlgorithm());
    keyGenerator.init(algorithm.getInfo().getKeySize());
    return keyGenerator.generateKey();
  }

  /**
   * @return the key transport algorithm that wraps the symmetric key
   */
  public XmlKeyEncryptionAlgorithm getEncryptionAlgorithm() {
    return encryptionAlgorithm;
  }

  public XmlCanonicalizationAlgorithm getC14nAlgorithm() {
    return c14nAlgorithm;
  }

  /**
   * @return the digest of the OAEP key transport
   */
  public XmlSignDigestAlgorithm getDigestAlgorithm() {
    return digestAlgorithm;
  }
}
