/*
 * Holds the headers and content shared by every part builder and offers fluent setters that
 * subclasses inherit or override; each subclass's build() turns them into a MimePart.
 */
package com.garletia.connector.as2.internal.mime.builder;

import com.garletia.connector.as2.internal.enums.EncodingType;
import com.garletia.connector.as2.internal.mime.MimeHeaders;
import com.garletia.connector.as2.internal.mime.MimePart;

import java.io.InputStream;
import java.util.Map;

/**
 * We are using Builder pattern to easy the building process of MIMEParts, composite Mime Parts and the
 * Multipart bodies.
 */
public abstract class MimePartBuilder {

  final static String DEFAULT_DISPOSITION = "Attachment";
  final static String APPLICATION_PKCS_7_SIGNATURE_FOR_SIGN_MULTIPART = "application/pkcs7-signature";
  final static String APPLICATION_PKCS_7_SIGNATURE_FOR_SIGNED_MIMEPART = "application/pkcs7-signature"
      + "; name=smime.p7s; smime-type=signed-data";

  /**
   * Package-visible so subclass build() methods can edit these headers and replace the content
   * directly.
   */
  MimeHeaders headers = new MimeHeaders();
  InputStream content;

  public abstract MimePart build();

  public MimePartBuilder withContent(InputStream content) {
    this.content = content;
    return this;
  }

  public MimePartBuilder withContentTransferEncoding(EncodingType encoding) {
    // The header setters ignore null arguments, so a null never clears a value set earlier.
    if (encoding != null) {
      headers.setContentTransferEncoding(encoding);
    }
    return this;
  }

  public MimePartBuilder withContentType(String contentType) {
    if (contentType != null) {
      headers.setContentType(contentType);
    }
    return this;
  }

  public MimePartBuilder withContentDescription(String contentDescription) {
    if (contentDescription != null) {
      headers.setContentDescription(contentDescription);
    }
    return this;
  }

  public MimePartBuilder withFileName(String fileName) {
    if (fileName != null) {
      // Gives a value such as "Attachment; filename=a.txt"; the name is inserted as is, without
      // quotes.
      headers.setContentDisposition(String.format("%s; filename=%s", DEFAULT_DISPOSITION, fileName));
    }
    return this;
  }

  public MimePartBuilder withHeaders(Map<String, String> headers) {
    // Merged into the existing headers, so entries with the same name replace earlier ones.
    if (headers != null) {
      this.headers.putAll(headers);
    }
    return this;
  }
}
