package com.garletia.connector.as2.internal.mime.builder;

import com.garletia.connector.as2.internal.codec.CodecInputStream;
import com.garletia.connector.as2.internal.mime.MimePart;

import java.io.ByteArrayInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Concrete instance for the Builder Pattern.
 * <p>
 * Places the passed InputStream on the 'wire'. If no content type has been
 * defined on the headers it will use 'text/plain' with 'us-ascii' charset.
 * 
 *
 *
 */
public class ContentMimePartBuilder extends MimePartBuilder {

  private static final String TEXT_PLAIN_CHARSET_US_ASCII = "text/plain; charset=us-ascii";
  private String defaultDisposition;

  private static final Logger LOGGER = LoggerFactory.getLogger(ContentMimePartBuilder.class);

  /**
   * Defaults the Content-Disposition header to Attachment if it is not already
   * set on the headers object.
   * <p>
   * Default should usually be applied for the actual mulePart being encoded but
   * not for MimeParts which are for internal functioning.
   *
   */
  public ContentMimePartBuilder withDefaultDisposition() {
    this.defaultDisposition = "Attachment";
    return this;
  }

  @Override
  public MimePart build() {
    LOGGER.trace("Building Content MimePart...");
    final MimePart mimePart = new MimePart();

    // An explicit Content-Type always wins; the default applies only when none was set.
    if (headers.getContentType() == null) {
      headers.setContentType(TEXT_PLAIN_CHARSET_US_ASCII);
    }

    // A builder with no content still yields a valid part with an empty body.
    if (super.content == null) {
      super.content = new ByteArrayInputStream(new byte[0]);
    }

    // The body is encoded according to the Content-Transfer-Encoding already on the headers.
    mimePart.setContent(CodecInputStream.builder(super.content, false)
        .withEncoding(headers.getContentTransferEncoding()).build());

    // Applies only after withDefaultDisposition was called and no disposition was set explicitly.
    if (headers.getContentDisposition() == null && defaultDisposition != null) {
      headers.setContentDisposition(defaultDisposition);
    }

    mimePart.setHeaders(headers);

    return mimePart;
  }

}
