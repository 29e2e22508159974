package com.garletia.connector.as2.internal.crypto;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Passes the bytes of the wrapped stream on unchanged and feeds every byte read to the digest.
 */
public class DigestingInputStream extends FilterInputStream {

  private final AS2Digest as2Digest;

  public DigestingInputStream(InputStream in, AS2Digest as2Digest) {
    super(in);
    this.as2Digest = as2Digest;
  }

  @Override
  public int read() throws IOException {
    int b = in.read();
    if (b != -1) {
      as2Digest.getDigest().update((byte) b);
    }
    return b;
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    int count = in.read(b, off, len);
    if (count > 0) {
      as2Digest.getDigest().update(b, off, count);
    }
    return count;
  }

  /**
   * Skipped bytes are read, so the digest still covers them.
   */
  @Override
  public long skip(long n) throws IOException {
    byte[] skipped = new byte[(int) Math.min(Math.max(n, 0), 8192)];
    long total = 0;
    while (total < n) {
      int count = read(skipped, 0, (int) Math.min(skipped.length, n - total));
      if (count == -1) {
        break;
      }
      total += count;
    }
    return total;
  }

  @Override
  public boolean markSupported() {
    return false;
  }
}
