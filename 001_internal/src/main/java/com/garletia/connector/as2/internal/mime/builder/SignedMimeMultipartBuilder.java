/*
 * Signs one part and produces a multipart/signed body holding that part and its detached
 * signature. build() first validates the key, certificate, digest and part count, then builds an
 * AS2Signature from the private key and digest. SignatureMimePartBuilder turns that signature into
 * a part, which is appended before the multipart/signed Content-Type is set with the digest's
 * micalg name. The base build() then calls the overridden composeContent, which streams the
 * digest's input stream in place of the added part, followed by the signature part.
 */
package com.garletia.connector.as2.internal.mime.builder;

import com.garletia.connector.as2.internal.crypto.AS2Digest;
import com.garletia.connector.as2.internal.crypto.AS2Signature;
import com.garletia.connector.as2.internal.enums.EncodingType;
import com.garletia.connector.as2.internal.error.AS2ErrorType;
import com.garletia.connector.as2.internal.error.exception.AS2ExtensionException;
import com.garletia.connector.as2.internal.mime.MimePart;
import com.garletia.connector.as2.internal.mime.MimePartInputStream;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MimePart Builder Class for creating composite signed mime message
 * <p>
 * Precondition: exactly one part added via withMimePart, plus private key, X.509 certificate and
 * digest. The builder is single-use: build() adds the signature part, so a second build fails
 * the part count check.
 */
public class SignedMimeMultipartBuilder extends MimeMultipartBuilder {

  private static final Logger LOGGER = LoggerFactory.getLogger(SignedMimeMultipartBuilder.class);

  private AS2Digest as2Digest;
  private MimePart signaturePart;
  private PrivateKey privateKey;
  private Certificate selfCertificate;
  private EncodingType encoding;
  /**
   * Must be set before withContentTransferEncoding, which reads it when called; the same flag is
   * forwarded to the signature part builder.
   */
  private boolean propagateContentType;

  @Override
  public SignedMimeMultipartBuilder withContentTransferEncoding(EncodingType encoding) {
    // When propagating, the encoding also goes on this multipart's own headers; otherwise only
    // Base64 is remembered for the signature part.
    if (propagateContentType) {
      this.encoding = encoding;
      super.withContentTransferEncoding(encoding);
    } else {
      this.encoding = EncodingType.BASE64;
    }
    return this;
  }

  public SignedMimeMultipartBuilder withPropagateContentType(boolean propagateContentType) {
    this.propagateContentType = propagateContentType;
    return this;
  }

  public SignedMimeMultipartBuilder withDigest(AS2Digest as2Digest) {
    this.as2Digest = as2Digest;
    return this;
  }

  public SignedMimeMultipartBuilder withPrivateKey(PrivateKey privateKey) {
    this.privateKey = privateKey;
    return this;
  }

  public SignedMimeMultipartBuilder withSelfCertificate(Certificate certificate) {
    this.selfCertificate = certificate;
    return this;
  }

  @Override
  public MimePart build() {
    LOGGER.trace("Building Signed Mime Multipart...");

    validateReadyToBuild();

    LOGGER.trace("Making As2Signature.");

    AS2Signature signature = new AS2Signature().withPrivateKey(privateKey).withDigest(as2Digest);
    // withPropagateContentType comes before withContentTransferEncoding in this chain because the
    // latter reads the flag; with propagation off, or a null encoding, the signature part ends up
    // Base64.
    signaturePart = new SignatureMimePartBuilder().withSignature(signature)
        .withCertificate(selfCertificate).withAlgorithm(as2Digest.getAlgorithm())
        .withPropagateContentType(propagateContentType).withContentTransferEncoding(encoding).build();
    // After this the list holds two parts, the one to sign and its signature, and the multipart
    // records both.
    mimeParts.add(signaturePart);

    // For a digest whose header name is H this gives: multipart/signed;
    // protocol="application/pkcs7-signature"; micalg=H. The base build() then appends the boundary
    // parameter.
    headers.setContentType(String.format("%s; protocol=\"%s\"; micalg=%s",
                                         "multipart/signed",
                                         APPLICATION_PKCS_7_SIGNATURE_FOR_SIGN_MULTIPART,
                                         as2Digest.getAlgorithmForheader()));

    LOGGER.trace("Call BuildMimeMultipart");
    return super.build();
  }

  @Override
  protected InputStream composeContent() {
    Vector<InputStream> allTheStreams = new Vector<>();

    allTheStreams.add(new ByteArrayInputStream(boundary.getBytes()));
    // The part given through withMimePart is not streamed directly; its bytes come from the
    // digest's stream. SequenceInputStream reads streams strictly in order, so this stream is read
    // to its end before the signature part's stream is opened.
    allTheStreams.add(as2Digest.getDigestingInputStream());
    allTheStreams.add(new ByteArrayInputStream(boundary.getBytes()));
    allTheStreams.add(new MimePartInputStream(signaturePart));
    allTheStreams.add(new ByteArrayInputStream(boundaryEnd.getBytes()));

    return new SequenceInputStream(allTheStreams.elements());
  }

  private void validateReadyToBuild() {
    // Checks run in this order, so a missing digest is reported only once the part count, key,
    // certificate and validity checks have passed.
    if (mimeParts.size() != 1) {
      throw new AS2ExtensionException(
                                      "SignedMimeMultipartBuilder must be initialised with 1 and only 1 MimePart to sign before building");
    }

    if (privateKey == null) {
      throw new AS2ExtensionException(
                                      "SignedMimeMultipartBuilder must be initialised with a PrivateKey before building",
                                      AS2ErrorType.CONFIGURATION);
    }

    if (selfCertificate == null) {
      throw new AS2ExtensionException(
                                      "SignedMimeMultipartBuilder must be initialised with a Certificate before building",
                                      AS2ErrorType.CONFIGURATION);
    }

    // Validity is checked against the current time, and the certificate is cast to X509Certificate
    // for that check.
    try {
      ((X509Certificate) selfCertificate).checkValidity();
    } catch (CertificateExpiredException e) {
      throw new AS2ExtensionException(
                                      "The certificate is expired. The SignedMimeMultipartBuilder must be initialised with a valid Certificate before building.",
                                      AS2ErrorType.CONFIGURATION);
    } catch (CertificateNotYetValidException e) {
      throw new AS2ExtensionException(
                                      "The certificate is not valid yet. The SignedMimeMultipartBuilder must be initialised with a valid Certificate before building",
                                      AS2ErrorType.CONFIGURATION);
    }

    if (as2Digest == null) {
      throw new AS2ExtensionException(
                                      "SignedMimeMultipartBuilder must be initialised with a Digest before building");
    }
  }

}
