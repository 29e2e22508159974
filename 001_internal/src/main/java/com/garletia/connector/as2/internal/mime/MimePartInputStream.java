/*
 * Streams a part as its headers followed by its content. A single part gets a "\r\n" blank line
 * between the two, while multipart content follows the headers directly.
 */
package com.garletia.connector.as2.internal.mime;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;

public class MimePartInputStream extends SequenceInputStream {

  public MimePartInputStream(MimePart mimePart) {
    super(new MimeHeaderSerializer(mimePart.getHeaders()).serializeEntityHeaders(),
        mimePart.isMultiPart() ? mimePart.getContent()
            : new SequenceInputStream(new ByteArrayInputStream("\r\n".getBytes()), mimePart.getContent()));
  }
}
