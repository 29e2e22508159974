/*
 * Turns a MimeHeaders into the header block of a MIME entity. Each present header becomes a "Name:
 * value\r\n" line, and serializeEntityHeaders joins them in a fixed order: Content-Type,
 * Content-Transfer-Encoding, Content-ID, Content-Description, then every other header. Missing
 * headers produce no line, and no blank separator line is added here.
 */
package com.garletia.connector.as2.internal.mime;

import com.garletia.connector.as2.internal.enums.EncodingType;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;

public class MimeHeaderSerializer {

  private MimeHeaders headers;
  private static final String MIME_HEADER_FORMAT = "%s: %s\r\n";
  private static final String EMPTY_STRING = "";

  public MimeHeaderSerializer(MimeHeaders headers) {
    this.headers = headers;
  }

  public InputStream serializeEntityHeaders() {

    // getBytes() uses the platform default charset, so the bytes produced for non-ASCII header
    // values depend on the JVM setting.
    return new ByteArrayInputStream((serializeContentType() + serializeContentTransferEncoding() +
        serializeContentId() + serializeContentDescription() + serializeMimeExtensionHeaders()).getBytes());
  }

  String serializeMimeExtensionHeaders() {

    StringBuilder extensionHeaders = new StringBuilder();

    // Extension headers are all headers except the four written above, so {"Content-Disposition":
    // "attachment"} yields "Content-Disposition: attachment\r\n".
    for (Map.Entry<String, String> header : headers.getExtensionHeaders().entrySet()) {
      extensionHeaders.append(String.format(MIME_HEADER_FORMAT, header.getKey(), header.getValue()));
    }

    return extensionHeaders.toString();
  }

  String serializeContentType() {
    String contentType = headers.getContentType();

    if (contentType != null) {
      return String.format(MIME_HEADER_FORMAT, "Content-Type", contentType);
    } else {
      return EMPTY_STRING;
    }
  }

  String serializeContentTransferEncoding() {
    EncodingType contentTransferEncoding = headers.getContentTransferEncoding();
    if (contentTransferEncoding != null) {
      // Writes the canonical spelling, so SEVEN_BIT becomes "Content-Transfer-Encoding: 7bit". A
      // stored value with no matching EncodingType reads back as null and is left out.
      return String.format(MIME_HEADER_FORMAT, "Content-Transfer-Encoding", contentTransferEncoding.getCanonicalName());
    } else {
      return EMPTY_STRING;
    }
  }

  String serializeContentDescription() {
    String contentDescription = headers.getContentDescription();
    if (contentDescription != null) {
      return String.format(MIME_HEADER_FORMAT, "Content-Description", contentDescription);
    } else {
      return EMPTY_STRING;
    }
  }

  String serializeContentId() {
    String contentId = headers.getContentId();
    if (contentId != null) {
      return String.format(MIME_HEADER_FORMAT, "Content-ID", contentId);
    } else {
      return EMPTY_STRING;
    }
  }
}
