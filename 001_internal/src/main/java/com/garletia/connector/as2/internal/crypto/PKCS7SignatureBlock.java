/*
 * Produces an encoded, detached CMS/PKCS7 SignedData block from signatures computed elsewhere, so
 * it never signs anything itself. Three parallel lists give the certificate, encrypted hash and
 * hash algorithm for each signer, matched by index. The package-private setters fill them, and the
 * builder passes its own lists in by reference. asn1EncodedPKCS7 first adds all certificates to a
 * BouncyCastle generator. It then adds one signer per index through NonSigner, which returns the
 * stored hash as the signature value, and encodes with no content. All three lists must be set
 * before encoding, or iterating them throws a NullPointerException.
 */
package com.garletia.connector.as2.internal.crypto;

import com.garletia.connector.as2.internal.enums.HashAlgorithm;
import com.garletia.connector.as2.internal.error.exception.AS2ExtensionException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.shaded.asn1.ASN1Primitive;
import org.bouncycastle.shaded.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.shaded.cert.X509CertificateHolder;
import org.bouncycastle.shaded.cert.jcajce.JcaCertStore;
import org.bouncycastle.shaded.cms.CMSException;
import org.bouncycastle.shaded.cms.CMSProcessableByteArray;
import org.bouncycastle.shaded.cms.CMSSignedDataGenerator;
import org.bouncycastle.shaded.cms.CMSTypedData;
import org.bouncycastle.shaded.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.shaded.operator.ContentSigner;
import org.bouncycastle.shaded.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.shaded.operator.OperatorCreationException;
import org.bouncycastle.shaded.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.shaded.util.Store;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents a PKCS7 SignedData block created
 * with BouncyCastle.
 */
public class PKCS7SignatureBlock {

  private static final Logger LOGGER = LoggerFactory.getLogger(PKCS7SignatureBlock.class);
  private static final String GENERATING_THE_ENCODED_PKCS_7_OBJECT_FAILED =
      "Generating the encoded PKCS7 object failed";

  /**
   * @return a new {@link PKCS7SignatureBlockBuilder}
   */
  public static PKCS7SignatureBlockBuilder builder() {
    return new PKCS7SignatureBlockBuilder();
  }

  /**
   * Each signer is built from the entry at the same position in these three lists, so they must be
   * kept in the same order.
   */
  private List<Certificate> certificates;
  private List<byte[]> encryptedHashes;
  private List<HashAlgorithm> hashAlgorithms;

  /**
   * Generates the ASN.1 encoded representation of this PKCS7 object.
   *
   * @return the ASN1 encoded PKCS7
   */
  public byte[] asn1EncodedPKCS7() {
    final CMSSignedDataGenerator cmsSignedDataGenerator = new CMSSignedDataGenerator();
    // Certificates are added before signers, and both must be registered on the generator before
    // generate is called.
    addCertificatesToSignedData(cmsSignedDataGenerator);
    addSignerInfoToSignedData(cmsSignedDataGenerator);
    // The content is an empty array and generate is called with encapsulate false, so the encoded
    // result carries no content and is a detached signature.
    final CMSTypedData msg = new CMSProcessableByteArray(new byte[0]);
    try {
      return cmsSignedDataGenerator.generate(msg, false).getEncoded();
    } catch (IOException | CMSException e) {
      LOGGER.error(GENERATING_THE_ENCODED_PKCS_7_OBJECT_FAILED, e);
      throw new AS2ExtensionException(GENERATING_THE_ENCODED_PKCS_7_OBJECT_FAILED, e);
    }
  }

  /**
   * Walks the three lists in step and stops at the end of the shortest one, so unmatched trailing
   * entries are ignored; for example, 2 certificates, 2 hashes and 1 algorithm yield a single
   * signer.
   */
  private void addSignerInfoToSignedData(CMSSignedDataGenerator cmsSignedDataGenerator) {
    final Iterator<Certificate> certificateIterator = certificates.iterator();
    final Iterator<byte[]> encryptedHashIterator = encryptedHashes.iterator();
    final Iterator<HashAlgorithm> algorithmIterator = hashAlgorithms.iterator();
    while (certificateIterator.hasNext()
        && encryptedHashIterator.hasNext()
        && algorithmIterator.hasNext()) {

      final ContentSigner nonSigner = new NonSigner(
                                                    algorithmIterator.next(),
                                                    encryptedHashIterator.next());

      try {
        // The JCA certificate is re-encoded and parsed into the BouncyCastle ASN.1 form because
        // X509CertificateHolder is built from that type; a certificate that cannot be encoded
        // fails the whole block.
        final org.bouncycastle.shaded.asn1.x509.Certificate cert = org.bouncycastle.shaded.asn1.x509.Certificate.getInstance(ASN1Primitive
            .fromByteArray(certificateIterator.next()
                .getEncoded()));
        final JcaSignerInfoGeneratorBuilder
            signerInfoBuilder =
            new JcaSignerInfoGeneratorBuilder(
                                              new JcaDigestCalculatorProviderBuilder()
                                                  .build());
        // A direct signature adds no signed attributes, so the signer info carries only the stored
        // value as its signature.
        signerInfoBuilder.setDirectSignature(true);
        cmsSignedDataGenerator.addSignerInfoGenerator(
                                                      signerInfoBuilder.build(nonSigner,
                                                                              new X509CertificateHolder(cert)));
      } catch (IOException | OperatorCreationException | CertificateEncodingException e) {
        String addingSignerInfoError = "Adding signer info to the PKCS7 object failed";
        LOGGER.error(addingSignerInfoError);
        throw new AS2ExtensionException(addingSignerInfoError, e);
      }
    }
  }

  private void addCertificatesToSignedData(CMSSignedDataGenerator cmsSignedDataGenerator) {
    try {
      Store certificateStore = new JcaCertStore(certificates);
      cmsSignedDataGenerator.addCertificates(certificateStore);
    } catch (CMSException | CertificateEncodingException e) {
      String addingCertificateError = "Adding certificates to the PKCS7 object failed";
      LOGGER.error(addingCertificateError, e);
      throw new AS2ExtensionException(addingCertificateError, e);
    }
  }

  /**
   * A ContentSigner that performs no signing: the generator writes data to getOutputStream and
   * then asks getSignature for the result, and this class returns the precomputed value whatever
   * was written.
   */
  private class NonSigner implements ContentSigner {

    private HashAlgorithm hashAlgorithm;
    private byte[] encryptedHash;

    public NonSigner(
                     HashAlgorithm hashAlgorithm,
                     byte[] encryptedHash) {
      this.hashAlgorithm = hashAlgorithm;
      this.encryptedHash = encryptedHash;
    }

    @Override
    public AlgorithmIdentifier getAlgorithmIdentifier() {
      // Builds the name from the enum constant's name plus withRSA, so a constant named SHA256
      // gives SHA256withRSA; the identifier therefore always names RSA.
      return new DefaultSignatureAlgorithmIdentifierFinder()
          .find(hashAlgorithm.name() + "withRSA");
    }

    @Override
    public OutputStream getOutputStream() {
      // A fresh stream is created on each call and its bytes are never read, so whatever the
      // generator writes is discarded.
      return new ByteArrayOutputStream();
    }

    @Override
    public byte[] getSignature() {
      // Returns the stored array itself rather than a copy.
      return encryptedHash;
    }

  }


  List<Certificate> getCertificates() {
    return certificates;
  }

  /**
   * Keeps the passed list by reference; because the builder hands over its own lists, entries
   * added to the builder after build also appear here if they come before encoding.
   */
  void setCertificates(List<Certificate> certificates) {
    this.certificates = certificates;
  }

  List<byte[]> getEncryptedHashes() {
    return encryptedHashes;
  }

  void setEncryptedHashes(List<byte[]> encryptedHashes) {
    this.encryptedHashes = encryptedHashes;
  }

  List<HashAlgorithm> getHashAlgorithms() {
    return hashAlgorithms;
  }

  void setHashAlgorithms(List<HashAlgorithm> hashAlgorithms) {
    this.hashAlgorithms = hashAlgorithms;
  }
}
