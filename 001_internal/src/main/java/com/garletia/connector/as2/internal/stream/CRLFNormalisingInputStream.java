package com.garletia.connector.as2.internal.stream;

import java.io.InputStream;

/**
 * InputStream that transforms (on-the-fly) every LF occurring in the data
 * stream into CRLF. It can be useful when receiving an AS2 message from
 * non-compliant partners.
 */
public class CRLFNormalisingInputStream extends BufferLoadingInputStream {

  /**
   * Previous byte as 0..255; it starts at 0, so the first byte is never treated as following a CR.
   */
  private int lastVal;

  /**
   * InputStream that transforms (on-the-fly) every LF occurring in the data
   * stream into CRLF.
   *
   * @param in The parent inputstream.
   */
  public CRLFNormalisingInputStream(InputStream in) {
    super(in);
  }

  @Override
  protected void loadBuffer(byte b) {
    int val = b & 0xFF;

    // If the last value is a CR and this value is not a LF, then write an LF
    // because a CR already is written
    if ((this.lastVal == 13) && (val != 10)) {
      // A lone CR gains an LF: "A\rB" becomes "A\r\nB", while "\r\n" passes as two bytes.
      this.buffer.load((byte) 10);
    }

    // If the last value is not a CR and this value is LF, write a CR
    // because LF is written
    if ((this.lastVal != 13) && (val == 10)) {
      // A bare LF gains a CR: "a\nb" becomes "a\r\nb".
      this.buffer.load((byte) 13);
    }

    this.lastVal = val;
    this.buffer.load(b);
  }

  @Override
  protected void loadBuffer(byte[] b, int off, int len) {
    for (int i = off; i < (off + len); i++) {
      this.loadBuffer(b[i]);
    }
  }

  @Override
  protected void endOfUnderlyingStream() {
    // If the last character is a CR then add LF
    if (this.lastVal == 13) {
      // Input that ends in CR also gets a closing LF.
      this.buffer.load((byte) 10);
    }
  }

}
