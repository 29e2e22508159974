/*
 * Converts bytes to and from MIME quoted-printable, one line-sized chunk per call. encode reads
 * until an output line is nearly full, ends it with a soft break and pushes the pending byte back,
 * so the next call resumes there. decode fills up to 76 bytes and pushes back its lookahead the
 * same way. An empty result means the input was already exhausted, which is how decode(String)
 * knows to stop.
 */
package com.garletia.connector.as2.internal.codec;

import com.garletia.connector.as2.internal.error.AS2ErrorType;
import com.garletia.connector.as2.internal.error.exception.AS2ExtensionException;
import com.garletia.connector.as2.internal.stream.Buffer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.HashMap;

/**
 * Encodes using the Quoted Printable rules
 */
public class QuotedPrintableEncoding extends Encoding {

  private static final byte[] SOFT_CRLF = {(byte) '=', (byte) '\r', (byte) '\n'};
  private static final byte[] ENCODED_SPACE = {'=', '2', '0'};
  private static final byte[] ENCODED_TAB = {'=', '0', '9'};
  private static final int MIME_MAX_LINE_LENGTH = 76;
  private static final int ENCODED_CHARACTER_LENGTH = 3;

  private static final byte[] hex =
      {(byte) '0', (byte) '1', (byte) '2', (byte) '3', (byte) '4', (byte) '5', (byte) '6', (byte) '7',
          (byte) '8', (byte) '9', (byte) 'A', (byte) 'B', (byte) 'C', (byte) 'D', (byte) 'E', (byte) 'F'};

  private static final HashMap<Byte, Byte> hexMap = new HashMap<>();
  static {
    hexMap.put((byte) '0', (byte) 0x0);
    hexMap.put((byte) '1', (byte) 0x1);
    hexMap.put((byte) '2', (byte) 0x2);
    hexMap.put((byte) '3', (byte) 0x3);
    hexMap.put((byte) '4', (byte) 0x4);
    hexMap.put((byte) '5', (byte) 0x5);
    hexMap.put((byte) '6', (byte) 0x6);
    hexMap.put((byte) '7', (byte) 0x7);
    hexMap.put((byte) '8', (byte) 0x8);
    hexMap.put((byte) '9', (byte) 0x9);
    hexMap.put((byte) 'A', (byte) 0xa);
    hexMap.put((byte) 'B', (byte) 0xb);
    hexMap.put((byte) 'C', (byte) 0xc);
    hexMap.put((byte) 'D', (byte) 0xd);
    hexMap.put((byte) 'E', (byte) 0xe);
    hexMap.put((byte) 'F', (byte) 0xf);
    hexMap.put((byte) 'a', (byte) 0xa);
    hexMap.put((byte) 'b', (byte) 0xb);
    hexMap.put((byte) 'c', (byte) 0xc);
    hexMap.put((byte) 'd', (byte) 0xd);
    hexMap.put((byte) 'e', (byte) 0xe);
    hexMap.put((byte) 'f', (byte) 0xf);
  }

  @Override
  public byte[] encode(PushbackInputStream inputStream) throws IOException {
    Buffer buffer = new Buffer(MIME_MAX_LINE_LENGTH + SOFT_CRLF.length);
    int nextByte = inputStream.read();
    // Reading stops once the buffer reports more than 73 bytes, so any next byte, even as a
    // three-byte escape, still fits a 76-byte line.
    while (nextByte > -1 && buffer.available() <= MIME_MAX_LINE_LENGTH - ENCODED_CHARACTER_LENGTH) {
      switch (nextByte) {
        // Space and tab need one byte of lookahead: before CR or LF they are escaped as =20 or =09
        // so they survive as trailing whitespace. The byte read ahead stays in nextByte, and
        // continue processes it without another read.
        case ' ':
          nextByte = inputStream.read();
          if (nextByte == '\r' || nextByte == '\n') {
            buffer.load(ENCODED_SPACE);
          } else {
            buffer.load((byte) ' ');
          }
          continue;
        case '\t':
          nextByte = inputStream.read();
          if (nextByte == '\r' || nextByte == '\n') {
            buffer.load(ENCODED_TAB);
          } else {
            buffer.load((byte) '\t');
          }
          continue;
        default:
          encode((byte) nextByte, buffer);
          nextByte = inputStream.read();
      }
    }

    // The loop stopped on length, not end of input, so the line is wrapped with a soft break and
    // the unread byte is pushed back for the next call.
    if (nextByte > -1) {
      buffer.load(SOFT_CRLF);
      inputStream.unread(nextByte);
    }

    return buffer.readAll();
  }

  @Override
  public byte[] decode(PushbackInputStream inputStream) throws IOException {
    Buffer buffer = new Buffer(MIME_MAX_LINE_LENGTH);
    int nextByte = inputStream.read();
    while (nextByte > -1 && buffer.available() < MIME_MAX_LINE_LENGTH) {
      if (nextByte == '=') {
        // At end of input the -1 becomes byte 0xFF, which is neither a line end nor a hex digit.
        byte first = readNonWhitespace(inputStream);
        int second = inputStream.read();
        // =CR LF matches neither branch and so also emits nothing; any other pair that isn't two
        // hex digits is dropped together with the '='.
        if (first == '\n' || (first == '\r' && second != '\n')) {
          // Soft Line; the byte after it goes back, unless the input ended there
          if (second > -1) {
            inputStream.unread(second);
          }
        } else if (hexMap.containsKey(first) && hexMap.containsKey((byte) second)) {
          // An encoded byte
          nextByte = hexMap.get(first) << 4;
          nextByte = nextByte + hexMap.get((byte) second);
          buffer.load((byte) nextByte);
        }
      } else {
        buffer.load((byte) nextByte);
      }
      nextByte = inputStream.read();
    }

    if (nextByte > -1) {
      inputStream.unread(nextByte);
    }

    return buffer.readAll();

  }

  @Override
  public byte[] decode(String fromString) {
    PushbackInputStream in = new PushbackInputStream(new ByteArrayInputStream(fromString.getBytes()));

    byte[] result = new byte[0];
    try {
      byte[] temp = decode(in);
      // decode returns before the end of the stream only with a full buffer, so an empty chunk
      // means the input is used up.
      while (temp.length > 0) {
        result = concatenate(result, temp);
        temp = decode(in);
      }
    } catch (IOException e) {
      throw new AS2ExtensionException("An error was thrown decoding", AS2ErrorType.MIME_PARSE, e);
    }
    return result;
  }

  private byte[] concatenate(byte[] a, byte[] b) {
    byte[] rv = new byte[a.length + b.length];
    System.arraycopy(a, 0, rv, 0, a.length);
    System.arraycopy(b, 0, rv, a.length, b.length);
    return rv;
  }

  private void encode(byte nextByte, Buffer buffer) {
    // Only printable ASCII 32 to 126 other than '=' passes through. CR, LF and bytes above 127
    // (negative as Java bytes) become =XX, so 0xE9 gives =E9. The & 0xF undoes sign extension.
    if (nextByte >= 32 && nextByte < 127 && nextByte != '=') {
      buffer.load(nextByte);
    } else {
      buffer.load((byte) '=');
      buffer.load(hex[(nextByte >> 4) & 0xF]);
      buffer.load(hex[nextByte & 0xF]);
    }
  }

  private byte readNonWhitespace(InputStream inputStream) throws IOException {
    int i = inputStream.read();
    while (i == ' ' || i == '\t') {
      i = inputStream.read();
    }

    return (byte) i;
  }
}
