package com.garletia.connector.as2.internal.mime.builder;

import com.garletia.connector.as2.internal.codec.CodecInputStream;
import com.garletia.connector.as2.internal.crypto.PKCS7EncryptedEnvelopeStreamBuilder;
import com.garletia.connector.as2.internal.enums.EncodingType;
import com.garletia.connector.as2.internal.enums.EncryptionAlgorithm;
import com.garletia.connector.as2.internal.error.AS2ErrorType;
import com.garletia.connector.as2.internal.error.exception.AS2ExtensionException;
import com.garletia.connector.as2.internal.mime.MimePart;
import com.garletia.connector.as2.internal.mime.MimePartInputStream;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Concrete instance for the Builder Pattern.
 * <p>
 * Takes a MimePart and encrypts its Content InputStream using PKCS7 standard,
 * providing another MimePart as a wrapper for the encrypted resource.
 * <p>
 * <b>The certificate validity is checked before building and an exception is
 * thrown if it is expired or not yet valid.</b>
 *
 *
 */
public class EncryptedMimePartBuilder extends MimePartBuilder {

  private static final Logger LOGGER = LoggerFactory.getLogger(EncryptedMimePartBuilder.class);

  private MimePart mimePart;
  private X509Certificate certificate;
  private EncryptionAlgorithm encryptionAlgorithm;
  /**
   * Defaults to false, so the transfer encoding is dropped unless this is enabled.
   */
  private boolean propagateContentType;

  /**
   * Defines whether the Content-Transfer-Encoding passed to this builder is
   * applied to the encrypted MimePart.
   * <p>
   * Content-Type is always set to application/pkcs7-mime;
   * smime-type=enveloped-data; name="smime.p7m".
   * 
   */
  public EncryptedMimePartBuilder withPropagateContentType(boolean propagateContentType) {
    this.propagateContentType = propagateContentType;
    return this;
  }

  @Override
  public EncryptedMimePartBuilder withContentTransferEncoding(EncodingType encoding) {
    // Call order matters. withPropagateContentType(true) must come before
    // withContentTransferEncoding, or the encoding is discarded without any error.
    if (propagateContentType) {
      super.withContentTransferEncoding(encoding);
    }
    return this;
  }

  /**
   * MimePart which contains the InputStream expected to be encrypted.
   * <p>
   * It is recommended the MimePart is a wrapper for the mimeContent of a MIME
   * Part and not the consuming MIME Header contents of the InputStream.
   * 
   * @param mimePart
   */
  public EncryptedMimePartBuilder withMimePart(MimePart mimePart) {
    this.mimePart = mimePart;
    return this;
  }

  /**
   * Certificate which will be used to encrypt the content.
   * 
   * @param certificate
   */
  public EncryptedMimePartBuilder withCertificate(X509Certificate certificate) {
    this.certificate = certificate;
    return this;
  }

  /**
   * Encryption Algorithm to be used for the EnvelopedData Encryption of the
   * Content.
   * 
   * @param encryptionAlgorithm
   */
  public EncryptedMimePartBuilder withEncryptionAlgorithm(EncryptionAlgorithm encryptionAlgorithm) {
    this.encryptionAlgorithm = encryptionAlgorithm;
    return this;
  }

  @Override
  public MimePart build() {
    LOGGER.trace("Building Encrypted MimePart...");

    // Runs before any header is touched, so a failed build leaves this builder's headers as they
    // were.
    validateReadyToBuild();

    final MimePart encryptedMimePart = new MimePart();

    // Overwrites any Content-Type and Content-Disposition set on this builder.
    headers.setContentType(
                           "application/pkcs7-mime; smime-type=enveloped-data; name=\"smime.p7m\"");
    headers.setContentDisposition("attachment; filename=\"smime.p7m\"");

    encryptedMimePart.setHeaders(headers);

    // The stream chain is inner part stream, then PKCS7 enveloped data, then the transfer encoding
    // from the headers. Nothing is read or encrypted until the content is consumed.
    encryptedMimePart.setContent(CodecInputStream.builder(new PKCS7EncryptedEnvelopeStreamBuilder()
        .withContent(new MimePartInputStream(mimePart))
        .withCertificate(certificate)
        .withEncryptionAlgorithm(encryptionAlgorithm)
        .build(), false).withEncoding(headers.getContentTransferEncoding()).build());

    LOGGER.trace("Finishing Encrypted MimePart...");
    return encryptedMimePart;
  }

  /**
   * Checks run in a fixed order: part, certificate, certificate validity, algorithm. Only the
   * first failure is reported.
   */
  private void validateReadyToBuild() {
    if (mimePart == null) {
      throw new AS2ExtensionException("EncryptedMimePartBuilder must be initialised with a MimePart to encrypt");
    }
    if (certificate == null) {
      throw new AS2ExtensionException("EncryptedMimePartBuilder must be initialised with an X509Certificate before building");
    }

    try {
      // With no argument this checks against the current time when build() runs, not when the
      // content is later read.
      certificate.checkValidity();
    } catch (CertificateExpiredException cee) {
      // Expired and not-yet-valid certificates are reported as CONFIGURATION errors. The
      // missing-field errors use the exception's default type.
      throw new AS2ExtensionException("The certificate is expired. The EncryptedMimePartBuilder must be initialised with a valid Certificate before building.",
                                      AS2ErrorType.CONFIGURATION);
    } catch (CertificateNotYetValidException cne) {
      throw new AS2ExtensionException("The certificate is not valid yet. The EncryptedMimePartBuilder must be initialised with a valid Certificate before building",
                                      AS2ErrorType.CONFIGURATION);
    }

    if (encryptionAlgorithm == null) {
      throw new AS2ExtensionException("EncryptedMimePartBuilder must be initialised with an EncryptionAlgorithm before building");
    }

  }

}
