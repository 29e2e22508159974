package com.garletia.connector.as2.internal.stream;

import java.util.Arrays;

/**
 * The buffer provides where you can both read and load into the buffer at the same time.
 * There are two main positions on the buffer. loaded position, where you can load data
 * and the read position where you can read data.
 * Data can only is only read from the read position. It is thereby possible to load data into the
 * buffer without read positions or read data without loading positions being affected.
 */

public class Buffer {

  /**
   * Unread data lies from readDataPos (inclusive) to loadedDataPos (exclusive); 0 <= readDataPos
   * <= loadedDataPos <= buffer.length.
   */
  private byte[] buffer;
  private int readDataPos;
  private int loadedDataPos;
  /**
   * Growth step; the sized constructor sets it to the initial capacity, so new Buffer(1024) grows
   * in 1024-byte steps.
   */
  private int increment = 500;

  /**
   * The array stays null until the first load, and available() reports 0 until then.
   */
  public Buffer() {
  }

  public Buffer(int initialCapacity) {
    this.buffer = new byte[initialCapacity];
    this.increment = initialCapacity;
  }

  public synchronized boolean hasMoreData() {
    return available() > 0;
  }

  /**
   * Returns the amount of bytes which can be presently read without the stream (wrapped) blocking.
   *
   * @return the number of bytes available
   */
  public synchronized int available() {
    if (buffer == null) {
      return 0;
    }
    return loadedDataPos - readDataPos;
  }

  /**
   * Load the buffer with the given byte. The buffer is increased in size if needed.
   *
   * @param next the byte to add
   */
  public synchronized void load(byte next) {
    // Grows once the write position has reached the end of the array.
    if (buffer == null || loadedDataPos > buffer.length - 1) {
      increaseCapacity();
    }
    buffer[loadedDataPos++] = next;

  }

  /**
   * Load the buffer with the given byte array. The buffer is increased in size if needed.
   *
   * @param next the bytes to add
   */
  public synchronized void load(byte[] next) {
    load(next, 0, next.length);
  }

  /**
   * Load the buffer with the given part of the byte array. The buffer is increased in size if needed.
   *
   * @param next the byte array
   * @param off  the offset.
   * @param len  the length of the part of the byte array to read.
   */
  public synchronized void load(byte[] next, int off, int len) {
    // Grows when fewer than len free slots remain after loadedDataPos.
    if (buffer == null || loadedDataPos > buffer.length - len) {
      increaseCapacity(len);
    }
    for (int i = off; i < len + off; i++) {
      buffer[loadedDataPos++] = next[i];
    }
  }

  /**
   * Load the buffer with the given byte array. All data earlier in the buffer is removed.
   *
   * @param next the bytes to add
   */
  public synchronized void reload(byte[] next) {
    // Copies the array, so later changes by the caller do not reach the buffer.
    buffer = Arrays.copyOf(next, next.length);
    readDataPos = 0;
    loadedDataPos = next.length;
  }

  /**
   * Reads the next byte of data from this buffer.
   */
  public synchronized int read() {
    // Masking keeps byte 0xFF from turning negative and being mistaken for the -1 end marker.
    if (hasMoreData()) {
      // byte are returned as integers in the range 0 to 255.
      return buffer[readDataPos++] & 0xFF;
    } else {
      return -1;
    }
  }

  /**
   * Reads the next <code>length</code> bytes of data from this buffer into an array of bytes. The number of bytes read is possibly less
   * than the <code>length</code>, if less than the length is available.
   */
  public synchronized int read(byte[] b, int off, int length) {
    int read;
    if (!hasMoreData()) {
      read = -1;
    } else {
      // Clamps to what is unread: 10 unread bytes and length 64 return 10.
      if ((loadedDataPos - readDataPos) < length) {
        length = loadedDataPos - readDataPos;
      }
      System.arraycopy(buffer, readDataPos, b, off, length);
      readDataPos += length;
      read = length;
    }
    return read;
  }

  /**
   * Reads all data from the loaded position.
   */
  public synchronized byte[] readAll() {
    if (buffer == null) {
      return new byte[0];
    }
    byte[] data = new byte[available()];
    System.arraycopy(buffer, readDataPos, data, 0, loadedDataPos - readDataPos);
    // Starts a fresh array of increment size, dropping everything held before.
    buffer = new byte[increment];
    readDataPos = 0;
    loadedDataPos = 0;
    return data;
  }

  private synchronized void increaseCapacity() {
    increaseCapacity(1);
  }

  /**
   * Increases the capacity of the buffer.
   *
   * @param increaseBy The length that will be used to calculate the new length of the buffer.
   */
  private synchronized void increaseCapacity(int increaseBy) {

    //Calculate the new size
    int newLoadedPos = available();
    // Rounds up to a multiple of increment above unread plus increaseBy: with increment 500, 480
    // unread and increaseBy 30 give (510 / 500 + 1) * 500 = 1000.
    int length = ((available() + increaseBy) / increment + 1) * increment;
    byte[] newBuffer = new byte[length];

    if (buffer != null) {
      // Only unread bytes are kept, moved to index 0, so both positions are reset below.
      System.arraycopy(buffer, readDataPos, newBuffer, 0, newLoadedPos);
    }
    buffer = newBuffer;
    loadedDataPos = newLoadedPos;
    readDataPos = 0;
  }
}
