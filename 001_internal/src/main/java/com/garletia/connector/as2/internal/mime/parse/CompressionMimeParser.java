package com.garletia.connector.as2.internal.mime.parse;

import com.garletia.connector.as2.internal.codec.CodecInputStream;
import com.garletia.connector.as2.internal.error.AS2ErrorType;
import com.garletia.connector.as2.internal.error.DispositionType;
import com.garletia.connector.as2.internal.error.exception.AS2ExtensionException;
import com.garletia.connector.as2.internal.mime.MimeHeaders;
import com.garletia.connector.as2.internal.mime.MimePart;
import com.garletia.connector.as2.internal.utils.AS2PatternMatchers;

import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.shaded.cms.CMSCompressedDataParser;
import org.bouncycastle.shaded.cms.CMSException;
import org.bouncycastle.shaded.cms.CMSTypedStream;
import org.bouncycastle.shaded.cms.jcajce.ZlibExpanderProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A MIME parser for compressed-data parts.
 * <p>
 * Parses application/pkcs7-mime parts whose smime-type is compressed-data. It inflates the
 * zlib-compressed CMS content and hands the result back to the controller to be parsed as a MIME
 * part.
 */
public class CompressionMimeParser implements MimeContentParser {

  private static final Logger LOGGER = LoggerFactory.getLogger(CompressionMimeParser.class);

  private static final String COMPRESSED_DATA = "compressed-data";
  private static final String APPLICATION_PKCS7_MIME = "application/pkcs7-mime";
  private static final String UNABLE_TO_DECOMPRESS_RECEIVED_MESSAGE = "unable to decompress received message";

  @Override
  public boolean canParseContentType(String contentType) {
    if (contentType == null) {
      LOGGER.warn("ContentTypeValue is null!");
      return false;
    }
    String sMimeType = AS2PatternMatchers.findSMimeTypeFrom(contentType);
    // Both the media-type prefix and the smime-type value are compared case-insensitively. A
    // pkcs7-mime type without an smime-type parameter is rejected.
    if (contentType.toLowerCase().startsWith(APPLICATION_PKCS7_MIME) && sMimeType != null) {
      LOGGER.debug("Can parse " + COMPRESSED_DATA + '.');
      return sMimeType.equalsIgnoreCase(COMPRESSED_DATA);
    }

    LOGGER.debug("ContentTypeValue couldn't be parsed.");
    return false;
  }

  @Override
  public boolean digestRequired() {
    return false;
  }

  @Override
  public MimePart parse(MimeHeaders mimeHeaders, InputStream is, MimeParserController mimeParserController) {
    LOGGER.trace("Parsing compressed MIME part.");
    // The transfer encoding is undone before CMS parsing, because the CMS parser expects the raw
    // DER bytes.
    InputStream decodedStream = getDecodedInputStream(mimeHeaders, is);
    try {
      CMSCompressedDataParser compressedDataParser = new CMSCompressedDataParser(decodedStream);
      CMSTypedStream cmsStream = compressedDataParser.getContent(new ZlibExpanderProvider());
      // The inflated content is itself a MIME entity, so it goes back through the controller
      // rather than being returned as bytes.
      MimePart underlyingMimePart = mimeParserController.parse(cmsStream.getContentStream());
      // At the end of reading the compressed *data, the CMSCompressedDataParser
      // doesn't read the final boundary and this is broking the parsing.  For
      // this reason the decodedStream is forced to be read finish to leave the
      // boundary aware input stream in a correct state (to read any remaining
      // boundary in order to continue parsing)
      while (decodedStream.read() != -1) {
        // read the remaining stream
      }

      LOGGER.trace("Finished parsing compressed MIME part.");
      return underlyingMimePart;
    } catch (CMSException | IOException e) {
      // Any CMS or I/O failure, including one raised while parsing the inner part, is reported as
      // a decompression failure with the INFLATE error type.
      throw new AS2ExtensionException(DispositionType.PROCESSED_ERROR_DECOMPRESSION_FAILED,
                                      UNABLE_TO_DECOMPRESS_RECEIVED_MESSAGE,
                                      AS2ErrorType.INFLATE, e);
    }
  }

  private InputStream getDecodedInputStream(MimeHeaders mimeHeaders, InputStream is) {
    return CodecInputStream.builder(is, true).withEncoding(mimeHeaders.getContentTransferEncoding()).build();
  }
}
