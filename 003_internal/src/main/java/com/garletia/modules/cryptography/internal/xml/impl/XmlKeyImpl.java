/*
 * Base type for XML key operations. It declares encryption, decryption, signing and validation,
 * and it holds one static DOM XMLSignatureFactory shared by all subclasses.
 */
package com.garletia.modules.cryptography.internal.xml.impl;

import com.garletia.modules.cryptography.api.xml.config.XmlCanonicalizationAlgorithm;
import com.garletia.modules.cryptography.api.xml.config.XmlEncryptionAlgorithm;
import com.garletia.modules.cryptography.api.xml.config.XmlSignDigestAlgorithm;
import com.garletia.modules.cryptography.api.xml.config.XmlSignatureType;

import java.io.InputStream;

import javax.xml.crypto.dsig.XMLSignatureFactory;

import org.apache.xml.security.Init;

public abstract class XmlKeyImpl {

  public static XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");

  static {
    // Initializes the Apache XML Security library once, when the class loads, before the
    // subclasses use XMLCipher or KeyInfo.
    Init.init();
  }

  public abstract InputStream encrypt(InputStream content, XmlEncryptionAlgorithm algorithm, String elementPath,
                                      boolean encryptContent);

  public abstract InputStream decrypt(InputStream content, String elementPath);

  public abstract InputStream sign(InputStream content, XmlSignDigestAlgorithm digestAlgorithm,
                                   XmlCanonicalizationAlgorithm canonicalizationAlgorithm, XmlSignatureType type,
                                   String elementPath);

  public abstract boolean validate(InputStream content, String elementPath);
}
