package com.garletia.connector.as2.internal.mime.parse;

import com.garletia.connector.as2.internal.mime.MimeHeaders;
import com.garletia.connector.as2.internal.mime.MimePart;
import com.garletia.connector.as2.internal.utils.AS2PatternMatchers;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * Parses a multipart/* body other than multipart/signed (for example an MDN's multipart/report)
 * into its child parts, in order.
 */
public class MultipartMimeParser implements MimeContentParser<MimePart> {

  private static final String CRLF = "\r\n";

  @Override
  public boolean canParseContentType(String contentType) {
    return contentType != null && contentType.toLowerCase().startsWith("multipart/");
  }

  @Override
  public boolean digestRequired() {
    return false;
  }

  @Override
  public MimePart parse(MimeHeaders mimeHeaders, InputStream is, MimeParserController mimeParserController)
      throws IOException {
    MimePart multipart = new MimePart();
    multipart.setHeaders(mimeHeaders);
    String boundaryIdentifier = AS2PatternMatchers.findBoundaryIdentifierFrom(mimeHeaders.getContentType());
    multipart.setBoundaryIdentifier(boundaryIdentifier);

    // Room to push back the longest marker, "\r\n--" + identifier + "--\r\n".
    PushbackInputStream pushbackInputStream =
        new PushbackInputStream(is, (CRLF + "--" + boundaryIdentifier + "--" + CRLF).length());
    MimeBoundaryAwareInputStream partInputStream;
    do {
      partInputStream = new MimeBoundaryAwareInputStream(pushbackInputStream, boundaryIdentifier);
      multipart.addMimePart(mimeParserController.parse(partInputStream));
      // Whatever the part's parser left unread belongs to this part.
      while (partInputStream.read() != -1) {
        // read up to the next boundary
      }
    } while (partInputStream.hasMoreParts());
    return multipart;
  }
}
