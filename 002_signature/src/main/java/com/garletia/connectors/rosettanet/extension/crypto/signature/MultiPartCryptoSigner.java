/*
 * Signs and verifies S/MIME multipart/signed messages with Bouncy Castle, using one key store both
 * for the signing key and for naming the certificates that verify incoming signatures. The static
 * block registers S/MIME content handlers with the JavaMail default command map once, when the
 * class loads. The constructor settles the provider name that every later signing and verifying
 * call passes to Bouncy Castle. sign wraps a multipart in a body part and signs it.
 * validateSignature extracts the signed data, checks each signer against certificates carried in
 * the message, and maps each verified certificate back to its key store alias.
 */
package com.garletia.connectors.rosettanet.extension.crypto.signature;

import com.garletia.connectors.rosettanet.extension.internal.rnif.MimeUtils;

import java.security.AccessController;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PrivilegedAction;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.activation.CommandMap;
import javax.activation.MailcapCommandMap;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

import org.bouncycastle.shaded.cert.jcajce.JcaCertStore;
import org.bouncycastle.shaded.cert.jcajce.JcaCertStoreBuilder;
import org.bouncycastle.shaded.cms.SignerInformation;
import org.bouncycastle.shaded.cms.SignerInformationStore;
import org.bouncycastle.shaded.cms.SignerInformationVerifier;
import org.bouncycastle.shaded.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.shaded.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.shaded.cms.jcajce.JcaX509CertSelectorConverter;
import org.bouncycastle.shaded.jce.provider.BouncyCastleProvider;
import org.bouncycastle.shaded.mail.smime.SMIMESigned;
import org.bouncycastle.shaded.mail.smime.SMIMESignedGenerator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This implementation uses S/MIME multipart/signed messages for signing and verifying.
 */
public class MultiPartCryptoSigner implements CryptoSigner {

  private static final Logger logger = LoggerFactory.getLogger(MultiPartCryptoSigner.class);
  private KeyStore keyStore;
  private String signAlias;
  private char[] keyPass;
  /**
   * Either "BC" or "BCFIPS", fixed in the constructor and passed to every Bouncy Castle builder
   * below.
   */
  private String providerName;
  private JcaX509CertSelectorConverter selectorConverter;

  static {
    // register the S/MIME content handlers with the default command map
    MailcapCommandMap mailcapCommandMap = (MailcapCommandMap) CommandMap.getDefaultCommandMap();
    // Each entry maps a MIME type to a handler class, so JavaMail can read and write signature and
    // signed parts as objects instead of raw streams.
    mailcapCommandMap.addMailcap("application/pkcs7-signature;; x-java-content-handler=org.bouncycastle.shaded.mail.smime.handlers.pkcs7_signature");
    mailcapCommandMap.addMailcap("application/pkcs7-mime;; x-java-content-handler=org.bouncycastle.shaded.mail.smime.handlers.pkcs7_mime");
    mailcapCommandMap.addMailcap("application/x-pkcs7-signature;; x-java-content-handler=org.bouncycastle.shaded.mail.smime.handlers.x_pkcs7_signature");
    mailcapCommandMap.addMailcap("application/x-pkcs7-mime;; x-java-content-handler=org.bouncycastle.shaded.mail.smime.handlers.x_pkcs7_mime");
    mailcapCommandMap.addMailcap("multipart/signed;; x-java-content-handler=org.bouncycastle.shaded.mail.smime.handlers.multipart_signed");

      // Runs with this class's own permissions, so installing the map can succeed under a security
      // manager even when the caller lacks that right.
      AccessController.doPrivileged((PrivilegedAction) () -> {
          CommandMap.setDefaultCommandMap(mailcapCommandMap);
          return null;
       });
  }

  public MultiPartCryptoSigner(KeyStore keyStore, String signAlias, char[] keyPass) {
    // A BCFIPS provider that is already installed is preferred; otherwise the standard provider is
    // added. Repeated construction does not install duplicates, because Security.addProvider
    // returns -1 without change when a provider of that name is already present.
    if (Security.getProvider("BCFIPS") == null) {
      logger.info("Initializing Provider.");
      Security.addProvider(new BouncyCastleProvider());
      this.providerName = "BC";
    } else {
      this.providerName = "BCFIPS";
    }
    this.selectorConverter = new JcaX509CertSelectorConverter();
    this.keyStore = keyStore;
    this.signAlias = signAlias;
    this.keyPass = keyPass;
  }

  /**
   * Leaves the signing alias and password null; validateSignature reads only the key store.
   */
  public MultiPartCryptoSigner(KeyStore certificateStore) {
    this(certificateStore, null, null);
  }

  @Override
  public MimeMultipart sign(MimeMultipart mp) {
    try {
      // KeyStore.getCertificate returns null for an unknown alias, and getKey throws on a wrong
      // password; either failure ends in the RuntimeException below.
      X509Certificate cert = (X509Certificate) this.keyStore.getCertificate(this.signAlias);
      PrivateKey key = (PrivateKey) this.keyStore.getKey(this.signAlias, this.keyPass);
      SMIMESignedGenerator gen = new SMIMESignedGenerator();
      // The digest and algorithm are fixed to SHA256withRSA, so the key under signAlias must be an
      // RSA key.
      gen.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().setProvider(this.providerName).build("SHA256withRSA", key, cert));
      // Only the signer's own certificate is embedded, so a receiver can find it by the signer
      // identifier without holding it in advance.
      List<X509Certificate> certList = new ArrayList<X509Certificate>();
      certList.add(cert);
      JcaCertStore store = new JcaCertStore(certList);
      gen.addCertificates(store);
      // The generator signs a body part, not a multipart, so the content is wrapped first; the
      // result holds the content part and a detached signature part.
      MimeBodyPart m = new MimeBodyPart();
      m.setContent(mp);
      return gen.generate(m);
    }
    catch (Exception e) {
      throw new RuntimeException("Error creating message signature", e);
    }
  }

  @Override
  public boolean isSigned(MimeMultipart mimemp) {
    // A message counts as signed exactly when an SMIMESigned can be extracted from it.
    return MimeSignedUtils.getSigned(mimemp) != null;
  }

  @Override
  public MimeMultipart getSignedContent(MimeMultipart mimemp) {
    return MimeSignedUtils.getSignedContent(mimemp);
  }

  /**
   * @return The content digest and keystore alias for each keystore certificate
   *         that verifies a signature of the message.
   */
  @Override
  public List<ValidationInformation> validateSignature(MimeMultipart mimemp) {
    SMIMESigned signed = MimeSignedUtils.getSigned(mimemp);
    // The result of this block is the method's return value.
    return MimeUtils.runJavaMail(() -> {
      SignerInformationStore signers = signed.getSignerInfos();
      Iterator<SignerInformation> it = signers.getSigners().iterator();
      JcaCertStoreBuilder builder = new JcaCertStoreBuilder();
      // The certificates searched are only those carried inside the message; the key store is used
      // afterwards, just to find aliases.
      builder.addCertificates(signed.getCertificates());
      builder.setProvider(this.providerName);
      List<ValidationInformation> infos = new ArrayList<ValidationInformation>();
      try {
        CertStore certs = builder.build();
        while (it.hasNext()) {
          SignerInformation signer = it.next();
          // The signer identifier names an issuer and serial number, or a subject key identifier,
          // and the selector matches certificates on those values.
          X509CertSelector selector = this.selectorConverter.getCertSelector(signer.getSID());
          Collection<? extends Certificate> matches = certs.getCertificates(selector);
          Iterator<? extends Certificate> iter = matches.iterator();
          while (iter.hasNext()) {
            X509Certificate cert = (X509Certificate) iter.next();
            // The result gets one entry per signer, matching certificate and equal key store
            // alias. A certificate stored under two aliases gives two entries, and a verified
            // certificate absent from the key store adds none, so an empty list means no key store
            // certificate verified any signer.
            if (this.verifySigningCertificate(cert, signer)) {
              // now we know which certificate was used to sign
              // for support, find the alias of the matching cert
              Enumeration<String> aliases = this.keyStore.aliases();
              while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                Certificate comp = this.keyStore.getCertificate(alias);
                // Certificate.equals compares encoded forms, so only the identical certificate
                // matches, not another one with the same subject.
                if (cert.equals(comp)) {
                  logger.debug("Found certificate in keystore with alias " + alias);
                  // The content digest is read from the signer after the verify call above has
                  // run.
                  infos.add(new ValidationInformation(signer.getContentDigest(), alias));
                }
              }
            }
          }
        }
        return infos;
      }
      catch (Exception e) {
        // Checked failures from building the store or verifying are rethrown unchecked.
        throw new RuntimeException("Error in message signature verification", e);
      }
    });
  }

  /**
   * Returns the result of verifying the signer with this certificate's public key; an exception
   * thrown during verification propagates to the caller's catch block.
   */
  private boolean verifySigningCertificate(X509Certificate cert, SignerInformation signer) throws Exception {
    String principal = cert.getSubjectDN().getName();
    logger.debug("Checking signature with certificate for " + principal + " from truststore");
    JcaSimpleSignerInfoVerifierBuilder builder = new JcaSimpleSignerInfoVerifierBuilder();
    builder.setProvider(this.providerName);
    SignerInformationVerifier verifier = builder.build(cert.getPublicKey());
    if (signer.verify(verifier)) {
      logger.debug("Signature validation succeeded with certificate for " + principal);
      return true;
    }
    logger.debug("Signature validation failed with certificate for " + principal);
    return false;
  }

  /**
   * Immutable pair of a signer's content digest and the key store alias whose certificate verified
   * it; only the enclosing class can construct one.
   */
  public static class ValidationInformation {

    private final byte[] digestValue;
    private final String certificateAlias;

    private ValidationInformation(byte[] digest, String alias) {
      this.digestValue = digest;
      this.certificateAlias = alias;
    }

    /**
     * Returns the same array instance that this object holds.
     */
    public byte[] getDigestValue() {
      return this.digestValue;
    }

    public String getCertificateAlias() {
      return this.certificateAlias;
    }
  }
}
