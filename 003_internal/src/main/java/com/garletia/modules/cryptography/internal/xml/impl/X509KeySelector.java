/*
 * Key selector for XML signature validation. select() scans the X509Data entries of the KeyInfo in
 * order and returns the public key of the first accepted X.509 certificate. When the keystore
 * check is on, a certificate is accepted only if the keystore already holds it under some alias.
 * Other KeyInfo content is skipped, and finding no accepted certificate throws a
 * KeySelectorException.
 */
package com.garletia.modules.cryptography.internal.xml.impl;

import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;

/**
 * Selects the public key of the X.509 certificate carried in the signature's {@code KeyInfo}. When asked to, it
 * accepts only a certificate that the keystore holds, so a signature cannot bring its own trust.
 */
public class X509KeySelector extends KeySelector {

  private final KeyStore keyStore;
  /**
   * When false, every certificate found in the KeyInfo is accepted and the keystore is never
   * consulted.
   */
  private final boolean onlyKeystoreCertificates;

  public X509KeySelector(KeyStore keyStore, boolean onlyKeystoreCertificates) {
    this.keyStore = keyStore;
    this.onlyKeystoreCertificates = onlyKeystoreCertificates;
  }

  @Override
  public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method, XMLCryptoContext context)
      throws KeySelectorException {
    if (keyInfo == null) {
      throw new KeySelectorException("The signature has no KeyInfo");
    }
    for (XMLStructure structure : keyInfo.getContent()) {
      if (!(structure instanceof X509Data)) {
        continue;
      }
      for (Object content : ((X509Data) structure).getContent()) {
        if (content instanceof X509Certificate && isAccepted((X509Certificate) content)) {
          Key key = ((X509Certificate) content).getPublicKey();
          // The result is a lambda because KeySelectorResult has the single method getKey().
          return () -> key;
        }
      }
    }
    throw new KeySelectorException("No certificate of the keystore was found in the signature's KeyInfo");
  }

  private boolean isAccepted(X509Certificate certificate) throws KeySelectorException {
    try {
      // getCertificateAlias returns null when no entry matches the certificate, and that rejects
      // it.
      return !onlyKeystoreCertificates || keyStore.getCertificateAlias(certificate) != null;
    } catch (KeyStoreException e) {
      throw new KeySelectorException(e);
    }
  }
}
