package com.garletia.connector.as2.internal.mime.parse;

import com.garletia.connector.as2.internal.crypto.AS2Digest;
import com.garletia.connector.as2.internal.enums.HashAlgorithm;
import com.garletia.connector.as2.internal.mime.MimeHeaders;
import com.garletia.connector.as2.internal.mime.MimePart;

import java.io.IOException;
import java.io.InputStream;
import java.security.PrivateKey;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses a MIME entity into a tree of MimeParts. Each body goes to the first parser that takes its
 * Content-Type; parsers of wrapped content (encrypted, compressed, signed, multipart) call back
 * into this controller for the parts inside.
 */
public class MimeParserController {

  private static final Logger LOGGER = LoggerFactory.getLogger(MimeParserController.class);

  private final MimeHeaderDeserializer headerDeserializer = new MimeHeaderDeserializer();
  private PrivateKey privateKey;
  private boolean nonRepudiationEnabled;
  private HashAlgorithm digestAlgorithm = HashAlgorithm.SHA1;
  private List<MimeContentParser> parsers;

  /**
   * The private key that decrypts enveloped data; not needed for unencrypted content.
   */
  public MimeParserController withPrivateKey(PrivateKey privateKey) {
    this.privateKey = privateKey;
    parsers = null;
    return this;
  }

  /**
   * Keeps a copy of each signed message (see SignedMimeMultipart.getSignedMimeContent()).
   */
  public MimeParserController withNonRepudiation(boolean nonRepudiationEnabled) {
    this.nonRepudiationEnabled = nonRepudiationEnabled;
    parsers = null;
    return this;
  }

  /**
   * The algorithm of the digest taken of the parts whose parser requires one. SHA1 by default.
   */
  public MimeParserController withDigestAlgorithm(HashAlgorithm digestAlgorithm) {
    this.digestAlgorithm = digestAlgorithm;
    return this;
  }

  /**
   * Parses a MIME part: its headers, then its body. A digest, when the part's parser requires
   * one, covers the headers and the body as read.
   */
  public MimePart parse(InputStream is) throws IOException {
    AS2Digest digest = newDigest(is);
    InputStream digestingStream = digest.getDigestingInputStream();
    MimeHeaders mimeHeaders = headerDeserializer.deserializeEntityHeaders(digestingStream);
    return parse(mimeHeaders, digestingStream, digest);
  }

  /**
   * Parses a body whose headers came apart from it, such as an HTTP request or response body with
   * its HTTP headers. A digest, when the parser requires one, covers the body only.
   */
  public MimePart parse(Map<String, String> headers, InputStream body) throws IOException {
    AS2Digest digest = newDigest(body);
    return parse(headerDeserializer.fromHttpHeaders(headers), digest.getDigestingInputStream(), digest);
  }

  private MimePart parse(MimeHeaders mimeHeaders, InputStream body, AS2Digest digest) throws IOException {
    String contentType = mimeHeaders.getContentType();
    MimeContentParser parser = findParser(contentType);
    LOGGER.debug("Parsing content type {} with {}", contentType, parser.getClass().getSimpleName());
    MimePart mimePart = parser.parse(mimeHeaders, body, this);
    if (parser.digestRequired()) {
      // The parser has read its body to the end, so the digest is complete.
      mimePart.setAs2Digest(digest);
    }
    return mimePart;
  }

  private AS2Digest newDigest(InputStream is) {
    return new AS2Digest().withContent(is).withAlgorithm(digestAlgorithm).initialise();
  }

  private MimeContentParser findParser(String contentType) {
    if (parsers == null) {
      // The last parser takes any content type.
      parsers = Arrays.asList(new EncryptedMimeParser().withPrivateKey(privateKey), new CompressionMimeParser(),
                              new SignedMimeMultipartParser(nonRepudiationEnabled), new MDNReportParser(),
                              new PKCS7SignatureMimeParser(), new MultipartMimeParser(), new ContentMimeParser());
    }
    for (MimeContentParser parser : parsers) {
      if (parser.canParseContentType(contentType)) {
        return parser;
      }
    }
    throw new IllegalStateException("No parser for content type " + contentType);
  }
}
