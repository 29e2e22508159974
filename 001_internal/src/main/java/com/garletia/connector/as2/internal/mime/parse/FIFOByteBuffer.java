package com.garletia.connector.as2.internal.mime.parse;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * A fixed-size sliding window of unsigned byte values, 0 to 255, with -1 standing for end of
 * stream. The newest values are kept so they can be compared against a boundary marker.
 */
public class FIFOByteBuffer {

  private int[] bytes;
  private boolean bufferEmpty = true;

  /**
   * Initializes the buffer with as size the expected boundary size to be extracted from the message.
   *
   * @param length the boundary length
   */
  public FIFOByteBuffer(int length) {
    bytes = new int[length];
  }

  /**
   * Fill the buffer with as length the Boundary length pattern.
   *
   * @param inputStream the PushbackInputStream
   * @throws IOException if the stream cannot be read
   * @return The number of bytes read into the FIFO buffer. -1 if the end of the stream was reached.
   */
  public int fillFifoBuffer(InputStream inputStream) throws IOException {
    byte[] bytesToFill = new byte[bytes.length];
    // A single read may return fewer bytes than the window size, so reading goes on until the window
    // is full or the stream ends. The slots past bytesRead hold -1, so getBytes leaves them out.
    int bytesRead = inputStream.readNBytes(bytesToFill, 0, bytesToFill.length);
    for (int i = 0; i < bytesToFill.length; i++) {
      bytes[i] = i < bytesRead ? bytesToFill[i] & 0xFF : -1;
    }
    bufferEmpty = false;
    return bytesRead == 0 ? -1 : bytesRead;
  }

  /**
   *
   * @param byteToPush the byteToPush to be added next to the buffer
   * @return the byteToPull that is kicked out from the buffer.
   */
  public int pushPull(int byteToPush) {

    // The oldest value sits at index 0. For example, with a window of [a, b, c], pushing d returns
    // a and leaves [b, c, d].
    int byteToPull = bytes[0];
    final int bufferSize = bytes.length;
    for (int position = 0; position != bufferSize - 1; position++) {
      bytes[position] = bytes[position + 1];
    }
    bytes[bufferSize - 1] = byteToPush;
    return byteToPull;
  }

  /**
   *
   * @return the whole buffer (FIFO Byte Buffer must be kept intact). The returning byte array must match the size of the
   *         remaining information on the buffer
   */
  public byte[] getBytes() {
    byte[] bytesInBuffer = new byte[bytes.length];
    int count = 0;
    // Stops at the first -1. With [x, y, -1, -1] this returns only {x, y}, so the window shrinks
    // as end-of-stream markers are pushed in.
    while (count < bytes.length && bytes[count] != -1) {
      bytesInBuffer[count] = (byte) bytes[count];
      count++;
    }
    if (count != bytes.length) {
      return Arrays.copyOf(bytesInBuffer, count);
    } else {
      return bytesInBuffer;
    }
  }


  public boolean isBufferEmpty() {
    return bufferEmpty;
  }

  /**
   *
   * @return the buffer size
   */
  public int size() {
    return bytes.length;
  }

  /**
   * The reverse of pushPull: b enters at the front, and the newest value falls off the end and is
   * returned so the caller can push it back onto the source stream.
   */
  public int unread(final int b) {
    int[] bytesToCopy = new int[bytes.length];
    bytesToCopy[0] = b;
    int lastByte = bytes[bytes.length - 1];
    for (int i = 0; i < bytes.length - 1; i++) {
      bytesToCopy[i + 1] = bytes[i];
    }
    bytes = bytesToCopy;
    return lastByte;
  }
}
