package com.garletia.connector.as2.internal.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * InputStream that passes the data read from the wrapped InputStream through a
 * transforming OutputStream. The output of that stream is kept in the buffer,
 * from which it is read.
 */
public class OutputTransformationInputStream extends BufferLoadingInputStream {

  /**
   * Bytes written here pass through the wrapper's transformation and land in the inherited buffer
   * via BufferOutputStream.
   */
  private OutputStream transformingOutputStream;

  private static final Logger LOGGER = LoggerFactory.getLogger(OutputTransformationInputStream.class);

  /**
   * @param data    the InputStream being transformed.
   * @param wrapper wraps the buffer-filling OutputStream with the transformation.
   * @throws IOException if an I/O error occurs.
   */
  public OutputTransformationInputStream(InputStream data, OutputStreamWrapper wrapper) throws IOException {
    super(data);

    // set up transforming output stream
    this.transformingOutputStream = wrapper.wrap(new BufferOutputStream());
  }

  @Override
  public void loadBuffer(byte b) throws IOException {
    // The transformation may hold bytes back, so a write can leave the buffer unchanged; the read
    // loop then reads again.
    this.transformingOutputStream.write(b);
  }

  @Override
  protected void loadBuffer(byte[] b, int off, int len) throws IOException {
    this.transformingOutputStream.write(b, off, len);
  }

  @Override
  protected void endOfUnderlyingStream() throws IOException {
    // Closing at end of input lets the transformation write any bytes it still holds before reads
    // see the end.
    this.transformingOutputStream.close();
    LOGGER.trace("OutputStream was closed.");
  }

  /**
   * OutputStream inner class for filling the buffer.
   */
  private class BufferOutputStream extends OutputStream {

    @Override
    public void write(int b) {
      // BufferOutputStream keeps OutputStream's no-op close, so the buffer stays readable after
      // the transforming stream is closed.
      OutputTransformationInputStream.this.buffer.load((byte) b);
    }

    @Override
    public void write(byte[] b) {
      OutputTransformationInputStream.this.buffer.load(b);
    }

    @Override
    public void write(byte[] b, int off, int len) {
      OutputTransformationInputStream.this.buffer.load(b, off, len);
    }

  }

}
