package com.garletia.connector.as2.internal.codec;

import com.garletia.connector.as2.internal.enums.EncodingType;
import com.garletia.connector.as2.internal.stream.Buffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps a stream and encodes or decodes its content on the fly
 */
public class CodecInputStream extends InputStream {

  private static final Logger LOGGER = LoggerFactory.getLogger(CodecInputStream.class);

  private final Buffer encodedBuffer = new Buffer();
  private boolean closed = false;
  private final Encoding encoding;
  private final PushbackInputStream in;
  private final boolean decode;

  /**
   * Builder method
   *
   * @param in Parameter to assign on the builder
   * @param decode Parameter to assign on the builder
   * @return Receive the builder
   */
  public static CodecInputStreamBuilder builder(InputStream in, boolean decode) {
    return new CodecInputStreamBuilder(in, decode);
  }

  /**
   * CodecInputStreamBuilder
   */
  public static class CodecInputStreamBuilder {

    private InputStream in;
    private EncodingType contentTransferEncoding;
    private boolean decode = false;

    /**
     * Returns a new CodecInputStreamBuilder.
     *
     * @param in Assign this value to property in
     * @param decode Assign this value to property decode
     */
    public CodecInputStreamBuilder(InputStream in, boolean decode) {
      this.in = in;
      this.decode = decode;
    }

    /**
     * Sets the content transfer encoding and returns this builder.
     *
     * @param contentTransferEncoding Assign this value to property contentTransferEncoding
     */
    public CodecInputStreamBuilder withEncoding(EncodingType contentTransferEncoding) {
      this.contentTransferEncoding = contentTransferEncoding;
      return this;
    }

    /**
     * It Builds the object that results from the builder
     */
    public InputStream build() {
      // A type with no registered encoding yields the original stream unwrapped, not a
      // CodecInputStream. This includes a null type, when withEncoding was never called.
      Encoding encoding = Encoding.getEncodingForType(contentTransferEncoding);

      if (encoding != null) {
        LOGGER.debug(String.format("encoding is: %s", encoding));
        return new CodecInputStream(in, encoding, decode);
      } else {
        LOGGER.debug("Returning InputStream without Encoding");
        return in;
      }
    }
  }

  private CodecInputStream(InputStream in, Encoding encoding, boolean decode) {
    // Capacity 2 leaves room for the bytes an encoding reads ahead and pushes back between calls.
    this.in = new PushbackInputStream(in, 2);
    this.encoding = encoding;
    this.decode = decode;
  }

  @Override
  public int read() throws IOException {
    if (closed) {
      LOGGER.debug("CodecInputStream is closed.");
      throw new IOException("Stream is closed");
    }

    // Refill only once the previous chunk is drained. Each encode or decode call yields the next
    // chunk, and an empty chunk is taken as end of stream.
    if (!encodedBuffer.hasMoreData()) {
      if (decode) {
        encodedBuffer.reload(encoding.decode(in));
      } else {
        encodedBuffer.reload(encoding.encode(in));
      }
    }

    if (encodedBuffer.hasMoreData()) {
      // Masking maps negative bytes to 128..255, so -1 stays reserved for end of stream.
      return encodedBuffer.read() & 0xFF;
    }

    return -1;
  }

  @Override
  public int available() throws IOException {
    if (closed) {
      throw new IOException("Stream is closed");
    }
    // Counts only bytes already converted, never the underlying stream.
    return encodedBuffer.available();
  }

  @Override
  public void close() throws IOException {
    // Repeated close calls close the wrapped stream only once.
    if (!closed) {
      closed = true;
      in.close();
    }
  }

  Encoding getEncoding() {
    return encoding;
  }

  boolean isDecode() {
    return decode;
  }
}
