/*
 * Verifies the PKCS7 signature of a parsed multipart/signed message against a public key and, on
 * success, stores the hash the verifier computed. The verifier must be set with withPublicKey or
 * the package-private withSignedMessageVerifier before validate is called. getCalculatedHash
 * returns null until a validate call succeeds.
 */
package com.garletia.connector.as2.internal.mime.validate;

import com.garletia.connector.as2.internal.crypto.SignedMessageVerifier;
import com.garletia.connector.as2.internal.error.AS2ErrorType;
import com.garletia.connector.as2.internal.error.DispositionType;
import com.garletia.connector.as2.internal.error.exception.AS2ExtensionException;
import com.garletia.connector.as2.internal.mime.SignedMimeMultipart;

import java.security.PublicKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignedMimeMultipartValidator implements MimePartValidator<SignedMimeMultipart> {

  private static final Logger LOGGER = LoggerFactory.getLogger(SignedMimeMultipartValidator.class);

  private SignedMessageVerifier verifier;
  /**
   * Set only after successful validation; a failed call leaves the earlier value in place.
   */
  private String calculatedHash;

  public SignedMimeMultipartValidator withPublicKey(PublicKey publicKey) {
    this.verifier = new SignedMessageVerifier(publicKey);
    return this;
  }

  SignedMimeMultipartValidator withSignedMessageVerifier(SignedMessageVerifier verifier) {
    this.verifier = verifier;
    return this;
  }

  @Override
  public boolean canValidate(String contentType) {
    LOGGER.debug(String.format("The contentType value must start with multipart/signed and the value is: %s", contentType));
    return (contentType != null && contentType.toLowerCase().startsWith("multipart/signed"));
  }

  @Override
  public void validate(SignedMimeMultipart signedMimeMultipart) {
    try {
      LOGGER.trace("Validating signature of signed MIME multipart.");
      // With no verifier set, this throws NullPointerException, which the catch below wraps as an
      // authentication failure.
      if (!verifier.validateSignature(signedMimeMultipart.getPKCS7Signature(), signedMimeMultipart.getContentDigest())) {
        throw new AS2ExtensionException(DispositionType.PROCESSED_ERROR_AUTHENTICATION_FAILED,
                                        "Signature of signed MIME message failed validation", AS2ErrorType.SIGNATURE_VERIFY);
      }
    } catch (Exception e) {
      // The exception thrown just above is rethrown unchanged so it is not wrapped a second time;
      // every other exception is wrapped with its message.
      if (e instanceof AS2ExtensionException) {
        throw e;
      }
      String validationError = String.format("Signature validation failed with the following error:\n%s", e.getMessage());
      throw new AS2ExtensionException(DispositionType.PROCESSED_ERROR_AUTHENTICATION_FAILED, validationError,
                                      AS2ErrorType.SIGNATURE_VERIFY, e);
    }
    calculatedHash = verifier.getHash();
    LOGGER.trace("calculatedHash is done.");
  }

  public String getCalculatedHash() {
    return calculatedHash;
  }
}
