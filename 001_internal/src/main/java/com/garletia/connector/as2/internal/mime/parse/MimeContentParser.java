package com.garletia.connector.as2.internal.mime.parse;

import com.garletia.connector.as2.internal.mime.MimeHeaders;
import com.garletia.connector.as2.internal.mime.MimePart;

import java.io.IOException;
import java.io.InputStream;

/**
 * A producer of {@link MimePart}'s from {@link InputStream}'s using custom logic.
 *
 * @param <T> A sub-type of {@link MimePart} produced by this parser.
 */
public interface MimeContentParser<T extends MimePart> {

  /**
   * Receives the raw Content-Type value, which may be null. The parsers here return false for
   * null.
   */
  boolean canParseContentType(String contentType);

  boolean digestRequired();

  /**
   * The controller is passed in so parsers can parse nested content recursively.
   */
  T parse(MimeHeaders mimeHeaders, InputStream is, MimeParserController mimeParserController)
      throws IOException;
}
