package com.garletia.connector.as2.internal.mime.parse;

import com.garletia.connector.as2.internal.codec.CodecInputStream;
import com.garletia.connector.as2.internal.mime.MimeHeaders;
import com.garletia.connector.as2.internal.mime.MimePart;
import com.garletia.connector.as2.internal.stream.InputStreamResource;

import java.io.InputStream;

/**
 * Parses plain content of any type: the body is decoded per its Content-Transfer-Encoding and saved,
 * so the stream under it is read to its end.
 */
public class ContentMimeParser implements MimeContentParser<MimePart> {

  @Override
  public boolean canParseContentType(String contentType) {
    return true;
  }

  @Override
  public boolean digestRequired() {
    return true;
  }

  @Override
  public MimePart parse(MimeHeaders mimeHeaders, InputStream is, MimeParserController mimeParserController) {
    MimePart mimePart = new MimePart();
    mimePart.setHeaders(mimeHeaders);
    InputStream decodedStream =
        CodecInputStream.builder(is, true).withEncoding(mimeHeaders.getContentTransferEncoding()).build();
    mimePart.setInputResource(InputStreamResource.saveToResource(decodedStream));
    return mimePart;
  }
}
