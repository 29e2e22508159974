/*
 * Creates the detached signature part of a signed multipart. Setters store the signature, signer
 * certificate, hash algorithm and transfer encoding. build() requires a signature, wraps a PKCS7
 * signature block stream in a codec stream for the chosen encoding, and fixes the part's
 * Content-Type to the signed-data PKCS7 type.
 */
package com.garletia.connector.as2.internal.mime.builder;

import com.garletia.connector.as2.internal.codec.CodecInputStream;
import com.garletia.connector.as2.internal.crypto.AS2Signature;
import com.garletia.connector.as2.internal.crypto.PKCS7SignatureBlockInputStream;
import com.garletia.connector.as2.internal.enums.EncodingType;
import com.garletia.connector.as2.internal.enums.HashAlgorithm;
import com.garletia.connector.as2.internal.error.exception.AS2ExtensionException;
import com.garletia.connector.as2.internal.mime.MimePart;

import java.security.cert.Certificate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignatureMimePartBuilder extends MimePartBuilder {

  private static final Logger LOGGER = LoggerFactory.getLogger(SignatureMimePartBuilder.class);

  private AS2Signature signature;
  private Certificate certificate;
  private HashAlgorithm algorithm;
  private EncodingType encoding;
  /**
   * Read at the moment withContentTransferEncoding is called, so it must be set first to have any
   * effect.
   */
  private boolean propagateContentType;

  public SignatureMimePartBuilder withPropagateContentType(boolean propagateContentType) {
    this.propagateContentType = propagateContentType;
    return this;
  }

  @Override
  public SignatureMimePartBuilder withContentTransferEncoding(EncodingType encoding) {
    // Without propagation the requested encoding is ignored and Base64 is recorded instead; with
    // propagation the given value, even null, is kept and also passed to the header setter.
    if (propagateContentType) {
      this.encoding = encoding;
      super.withContentTransferEncoding(encoding);
    } else {
      this.encoding = EncodingType.BASE64;
    }
    return this;
  }

  public SignatureMimePartBuilder withSignature(AS2Signature signature) {
    this.signature = signature;
    return this;
  }

  public SignatureMimePartBuilder withCertificate(Certificate certificate) {
    this.certificate = certificate;
    return this;
  }

  public SignatureMimePartBuilder withAlgorithm(HashAlgorithm algorithm) {
    this.algorithm = algorithm;
    return this;
  }

  @Override
  public MimePart build() {
    LOGGER.trace("Building Signature MimePart...");
    MimePart mimePart = new MimePart();

    // A null encoding, left when no encoding was ever set or a null was propagated, falls back to
    // Base64.
    final EncodingType encoding = this.encoding == null ? EncodingType.BASE64 : this.encoding;
    LOGGER.debug(String.format("encoding to use, into build Signature MimePart is %s:", encoding));

    if (signature == null) {
      throw new AS2ExtensionException(
                                      "SignatureMimePartBuilder.build() was called before being initialised with an AS2Signature!");
    }

    // Certificate and algorithm are passed on unchecked; only the signature is required.
    content = new PKCS7SignatureBlockInputStream()
        .withCertificate(certificate)
        .withSignature(signature)
        .withHashAlgorithm(algorithm);

    mimePart.setContent(CodecInputStream.builder(content, false).withEncoding(encoding).build());

    // Set last, so this type and the resolved encoding replace any values put in the headers
    // earlier, keeping the header in line with the stream's encoding.
    headers.setContentType(APPLICATION_PKCS_7_SIGNATURE_FOR_SIGNED_MIMEPART);
    headers.setContentTransferEncoding(encoding);

    mimePart.setHeaders(headers);

    LOGGER.trace("Finishing Signature MimePart Process...");
    return mimePart;
  }

}
