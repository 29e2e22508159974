/*
 * Parses a multipart/signed body into a SignedMimeMultipart that holds the signed content part, a
 * digest of that content and the PKCS7 signature bytes. parse may first save the whole stream for
 * non-repudiation. It then reads the boundary and hash algorithm from the Content-Type header and
 * checks the algorithm for FIPS compliance. Next it reads two boundary-delimited sections from one
 * shared pushback stream. The first section is read through the digest's stream, so its hash
 * builds up while the controller parses it; the second is parsed as the signature part. The
 * sections must be read in that order because both wrap the same pushback stream.
 */
package com.garletia.connector.as2.internal.mime.parse;

import com.garletia.connector.as2.internal.crypto.AS2Digest;
import com.garletia.connector.as2.internal.enums.HashAlgorithm;
import com.garletia.connector.as2.internal.error.AS2ErrorType;
import com.garletia.connector.as2.internal.error.DispositionType;
import com.garletia.connector.as2.internal.error.exception.AS2ExtensionException;
import com.garletia.connector.as2.internal.error.exception.FipsComplianceException;
import com.garletia.connector.as2.internal.mime.MimeHeaders;
import com.garletia.connector.as2.internal.mime.MimePart;
import com.garletia.connector.as2.internal.mime.PKCS7MimePart;
import com.garletia.connector.as2.internal.mime.SignedMimeMultipart;
import com.garletia.connector.as2.internal.stream.InputStreamResource;
import com.garletia.connector.as2.internal.utils.AS2FipsUtil;
import com.garletia.connector.as2.internal.utils.AS2PatternMatchers;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignedMimeMultipartParser implements MimeContentParser<SignedMimeMultipart> {

  private static final Logger LOGGER = LoggerFactory.getLogger(SignedMimeMultipartParser.class);

  private static final String CRLF = "\r\n";
  /**
   * Delimiters start with CRLF, and the closing one ends with "--" and CRLF; together they give
   * the longest delimiter, which sizes the pushback buffer.
   */
  private static final String BOUNDARY_PREFIX = CRLF + "--";
  private static final String BOUNDARY_SUFFIX = "--" + CRLF;

  /**
   * Both flags default to false, so the single-argument constructor leaves forced FIPS validation
   * off.
   */
  private boolean isNonRepudiationEnabled = false;
  private boolean forceAlgorithmFipsValidation = false;

  public SignedMimeMultipartParser(boolean isNonRepudiationEnabled, boolean forceAlgorithmFipsValidation) {
    this.isNonRepudiationEnabled = isNonRepudiationEnabled;
    this.forceAlgorithmFipsValidation = forceAlgorithmFipsValidation;
  }

  public SignedMimeMultipartParser(boolean isNonRepudiationEnabled) {
    this.isNonRepudiationEnabled = isNonRepudiationEnabled;
  }

  @Override
  public boolean canParseContentType(String contentType) {
    // Case-insensitive prefix match, so parameters after the media type, such as boundary, don't
    // affect the result; null gives false.
    return (contentType != null && contentType.toLowerCase().startsWith("multipart/signed"));
  }

  @Override
  public boolean digestRequired() {
    // Returns false because parse builds its own AS2Digest over the signed section.
    return false;
  }

  @Override
  public SignedMimeMultipart parse(MimeHeaders mimeHeaders, InputStream is,
                                   MimeParserController mimeParserController) throws IOException {
    LOGGER.trace("Parsing Signed MIME Multipart");
    SignedMimeMultipart signedMimeMultiPart = new SignedMimeMultipart();

    // Handle non-repudiation
    if (this.isNonRepudiationEnabled) {
      LOGGER.trace("Saving Signed Mime Message for Non Repudiation");
      // is is then pointed at a stream over the saved resource, so parsing still starts from the
      // beginning of the message.
      final InputStreamResource signedMimeMessage = InputStreamResource.saveToResource(is);
      signedMimeMultiPart.setSignedMimeMessage(signedMimeMessage);
      is = signedMimeMessage.asInputStream();
    }

    signedMimeMultiPart.setHeaders(mimeHeaders);
    LOGGER.debug(String.format("Finding Boundary Identifier with contentType %s", mimeHeaders.getContentType()));
    final String boundaryIdentifier = AS2PatternMatchers.findBoundaryIdentifierFrom(mimeHeaders.getContentType());
    signedMimeMultiPart.setBoundaryIdentifier(boundaryIdentifier);

    // Example: for boundary "abc", "\r\n--abc--\r\n" is 11 characters, so up to 11 bytes can be
    // pushed back, enough for a full closing delimiter.
    int boundaryEndPaddedLength = (BOUNDARY_PREFIX + boundaryIdentifier + BOUNDARY_SUFFIX).length();
    PushbackInputStream pushbackInputStream = new PushbackInputStream(is, boundaryEndPaddedLength);

    HashAlgorithm hashAlgorithm = AS2PatternMatchers.findDigestAlgorithmFrom(mimeHeaders.getContentType());
    try {
      // A FipsComplianceException becomes an authentication-failed AS2ExtensionException, so the
      // failure carries a disposition.
      AS2FipsUtil.validateAlgorithm(hashAlgorithm, forceAlgorithmFipsValidation);
    } catch (FipsComplianceException e) {
      throw new AS2ExtensionException(DispositionType.PROCESSED_ERROR_AUTHENTICATION_FAILED,
                                      "The incoming signing algorithm is not FIPS Compliant.",
                                      AS2ErrorType.SIGNATURE_VERIFY,
                                      e);
    }

    LOGGER.debug("Initialising as2Digest.");
    MimeBoundaryAwareInputStream content = new MimeBoundaryAwareInputStream(pushbackInputStream, boundaryIdentifier);
    AS2Digest as2Digest = new AS2Digest()
            .withContent(content)
            .withAlgorithm(hashAlgorithm);
    as2Digest = as2Digest.initialise();
    InputStream signedContentInputStream = as2Digest.getDigestingInputStream();
    // The controller reads the signed section through the digesting stream, so the digest covers
    // exactly the bytes this parse consumes.
    MimePart signedContentMimePart = mimeParserController.parse(signedContentInputStream);
    signedMimeMultiPart.addMimePart(signedContentMimePart);
    signedMimeMultiPart.setContentDigest(as2Digest);

    // A new boundary-aware stream over the same pushback stream continues after the first
    // delimiter and yields the second section.
    InputStream signatureContentInputStream =
        new MimeBoundaryAwareInputStream(pushbackInputStream, boundaryIdentifier);
    final MimePart signatureContentMimePart = mimeParserController.parse(signatureContentInputStream);
    signedMimeMultiPart.addMimePart(signatureContentMimePart);

    // The cast requires the controller to return a PKCS7MimePart for the second section; any other
    // type throws ClassCastException.
    signedMimeMultiPart.setPkcs7Signature(((PKCS7MimePart) signatureContentMimePart).getPkcs7Bytes());
    LOGGER.trace("Finished parsing Signed MIME Multipart");
    return signedMimeMultiPart;
  }
}
