package com.garletia.connector.as2.internal.codec;

import com.garletia.connector.as2.internal.error.AS2ErrorType;
import com.garletia.connector.as2.internal.error.exception.AS2ExtensionException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PushbackInputStream;
import java.util.Arrays;
import java.util.Base64;

/**
 * MIME base64 (RFC 2045): each encode call gives one line of at most 76 characters, lines are
 * separated by CRLF. Each decode call gives the bytes of up to 76 base64 characters, skipping line
 * breaks and any other character outside the base64 alphabet.
 */
public class MimeBase64Encoding extends Encoding {

  private static final int MIME_MAX_LINE_LENGTH = 76;
  /**
   * 57 bytes encode to exactly 76 characters.
   */
  private static final int BYTES_PER_LINE = MIME_MAX_LINE_LENGTH / 4 * 3;
  private static final byte[] CRLF = {'\r', '\n'};

  private final boolean lineBreakAfterLastLine;

  /**
   * @param lineBreakAfterLastLine whether the last line also ends with CRLF
   */
  public MimeBase64Encoding(boolean lineBreakAfterLastLine) {
    this.lineBreakAfterLastLine = lineBreakAfterLastLine;
  }

  @Override
  public byte[] encode(PushbackInputStream fromStream) throws IOException {
    byte[] line = new byte[BYTES_PER_LINE];
    int count = 0;
    int read = 0;
    while (count < line.length && (read = fromStream.read(line, count, line.length - count)) != -1) {
      count += read;
    }
    if (count == 0) {
      return new byte[0];
    }

    byte[] encoded = Base64.getEncoder().encode(Arrays.copyOf(line, count));
    // One byte of lookahead tells whether this is the last line.
    int next = fromStream.read();
    if (next != -1) {
      fromStream.unread(next);
    } else if (!lineBreakAfterLastLine) {
      return encoded;
    }
    byte[] withLineBreak = Arrays.copyOf(encoded, encoded.length + CRLF.length);
    System.arraycopy(CRLF, 0, withLineBreak, encoded.length, CRLF.length);
    return withLineBreak;
  }

  @Override
  public byte[] decode(PushbackInputStream fromStream) throws IOException {
    ByteArrayOutputStream characters = new ByteArrayOutputStream(MIME_MAX_LINE_LENGTH);
    int next;
    while (characters.size() < MIME_MAX_LINE_LENGTH && (next = fromStream.read()) != -1) {
      if (isBase64Character(next)) {
        characters.write(next);
      }
    }
    if (characters.size() == 0) {
      return new byte[0];
    }
    try {
      return Base64.getDecoder().decode(characters.toByteArray());
    } catch (IllegalArgumentException e) {
      throw new IOException("Invalid base64 content", e);
    }
  }

  @Override
  public byte[] decode(String fromString) {
    try {
      return Base64.getMimeDecoder().decode(fromString);
    } catch (IllegalArgumentException e) {
      throw new AS2ExtensionException("An error was thrown decoding", AS2ErrorType.MIME_PARSE, e);
    }
  }

  private static boolean isBase64Character(int c) {
    return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '+' || c == '/'
        || c == '=';
  }
}
