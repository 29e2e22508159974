package com.garletia.connector.as2.internal.stream;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract class that uses a buffer to temporarily store data which has been
 * read from a wrapped InputStream.
 *
 * If a data transformation is needed such as decryption, the data is first
 * read from the parent InputStream and then loaded into the buffer with the
 * corresponding method: loadBuffer(byte[] b, int off, int length).
 */
public abstract class BufferLoadingInputStream extends InputStream implements As2BufferredInputStream {

  private InputStream wrappedInputStream;

  /**
   * Contains whether the stream has been closed using the {@link #close()}
   * method.
   */
  private boolean closed;

  /**
   * Contains the status of the wrapped inputstream. If true, the wrapped
   * inputstream is not at the end. If false, it is possible to inly read from
   * the buffer.
   */
  private boolean moreDataAvailable = true;

  /**
   * Contains temporary data.
   */
  protected Buffer buffer = new Buffer(1024);

  /**
   * Shared by all subclasses, so log lines carry this class name.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(BufferLoadingInputStream.class);

  protected BufferLoadingInputStream(InputStream in) {
    this.wrappedInputStream = in;
  }

  /**
   * Called with each byte read from the parent InputStream. It can transform
   * this data before it is loaded into the buffer using the buffer's load
   * methods.
   *
   * @throws IOException
   */
  protected abstract void loadBuffer(byte next) throws IOException;

  /**
   * Same as loadBuffer(byte next), for a part of a byte array read from the
   * parent InputStream.
   *
   * @param b   the data.
   * @param off the start offset in the data.
   * @param len the number of bytes that are exchanged.
   * @throws IOException if an I/O error occurs.
   */
  protected abstract void loadBuffer(byte[] b, int off, int len) throws IOException;

  /**
   * Called when there is no more data available in the wrapped InputStream. This
   * method must pick up any remaining data that has not yet been loaded into the
   * buffer.
   *
   * @throws IOException if an I/O error occurs.
   */
  protected abstract void endOfUnderlyingStream() throws IOException;

  /**
   * See the general contract of the <code>read</code> method of
   * <code>InputStream</code>.
   *
   * @return the next byte of data, or <code>-1</code> if the end of the stream is
   *         reached.
   * @throws IOException if an I/O error occurs.
   */
  @Override
  public int read() throws IOException {
    if (this.closed) {
      LOGGER.error("BufferLoadingInputStream is closed");
      throw new IOException("Stream is closed");
    }
    // Repeats because loadBuffer need not load anything for a given byte; stops once the buffer
    // holds data or the wrapped stream ends.
    while (this.moreDataAvailable && !this.buffer.hasMoreData()) {
      int val = this.wrappedInputStream.read();
      if (val == -1) {
        // Cleared before the hook so endOfUnderlyingStream runs only once; later reads are served
        // from the buffer alone and return -1 once it is empty.
        this.moreDataAvailable = false;
        this.endOfUnderlyingStream();
      } else {
        this.loadBuffer((byte) val);
      }
    }

    return this.buffer.read();
  }

  /**
   * See the general contract of the <code>read</code> method of
   * <code>InputStream</code>.
   *
   * @param b the buffer into which the data is read.
   * @return the total number of bytes read into the buffer, or <code>-1</code> if
   *         there is no more data because the end of the stream has been reached.
   * @throws IOException - if there is an I/O error.
   */
  @Override
  public int read(byte[] b) throws IOException {
    return this.read(b, 0, b.length);
  }

  /**
   * See the general contract of the <code>read</code> method of
   * <code>InputStream</code>.
   *
   * @param b      the buffer into which the data is read.
   * @param off    the start offset of the data.
   * @param length the maximum number of bytes read.
   * @return the total number of bytes read into the buffer, or <code>-1</code> if
   *         there is no more data because the end of the stream has been reached.
   * @throws IOException - if an I/O error occurs.
   */
  @Override
  public int read(byte[] b, int off, int length) throws IOException {
    if (this.closed) {
      LOGGER.error("BufferLoadingInputStream is closed");
      throw new IOException("Stream is closed");
    }

    // Keeps reading until length bytes are buffered or the wrapped stream ends, so one call may
    // block across several wrapped reads.
    while (this.moreDataAvailable && (this.buffer.available() < length)) {
      // Asks only for the shortfall: 100 wanted with 30 buffered requests 70. The caller's array
      // serves as scratch space for the raw bytes.
      int bytesRead = this.wrappedInputStream.read(b, off, length - this.buffer.available());
      if (bytesRead == -1) {
        this.moreDataAvailable = false;
        this.endOfUnderlyingStream();
      } else {
        // Raw bytes just placed in b go through loadBuffer; the read below overwrites that region
        // with buffered output.
        this.loadBuffer(b, off, bytesRead);
      }
    }

    // Returns fewer than length only at end of input, and -1 once the buffer is empty.
    return this.buffer.read(b, off, length);
  }

  /**
   * See the general contract of the <code>close</code> method of
   * <code>InputStream</code>.
   *
   * @throws IOException - if there is an I/O error.
   */
  @Override
  public synchronized void close() throws IOException {
    // A second close does nothing, so the wrapped stream is closed once.
    if (!this.closed) {
      this.closed = true;
      this.wrappedInputStream.close();
      LOGGER.trace("Wrapped input stream was closed.");
    }
  }

  /**
   * Returns the amount of bytes which can be presently read without the stream (or
   * parent) blocking.
   *
   * @return the number of bytes available
   * @throws IOException if an I/O error occurs.
   */
  @Override
  public int available() throws IOException {
    if (this.closed) {
      LOGGER.error("BufferLoadingInputStream is closed");
      throw new IOException("Stream is closed");
    }
    // Adds the wrapped stream's own estimate to the bytes already loaded into the buffer.
    return this.wrappedInputStream.available() + this.buffer.available();
  }

  @Override
  public void checkBuffer() throws IOException {
    // Drains every unread buffered byte back into the wrapped stream; unread takes it only for a
    // MimeBoundaryAwareInputStream, otherwise the byte is dropped.
    for (int nextByte = this.buffer.read(); nextByte != -1; nextByte = this.buffer.read()) {
      InputStreamAs2Util.unread(this.wrappedInputStream, nextByte);
    }
  }

}
