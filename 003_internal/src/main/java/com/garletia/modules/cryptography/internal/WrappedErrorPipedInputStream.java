package com.garletia.modules.cryptography.internal;

import java.io.IOException;
import java.io.PipedInputStream;

import org.mule.runtime.extension.api.exception.ModuleException;

/**
 * Read end of a pipe written by a background task. When the task fails it calls {@link #fail(ModuleException)}, and
 * the reader's next read throws that error instead of returning the rest of the data or end of stream.
 */
public class WrappedErrorPipedInputStream extends PipedInputStream {

  private volatile ModuleException failure;

  /**
   * Records the error of the writing side. Called before the writer closes the pipe, so a reader woken by the close
   * sees it.
   */
  public void fail(ModuleException failure) {
    this.failure = failure;
  }

  @Override
  public int read() throws IOException {
    throwIfFailed();
    int read = super.read();
    throwIfFailed();
    return read;
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    throwIfFailed();
    int read = super.read(b, off, len);
    throwIfFailed();
    return read;
  }

  private void throwIfFailed() {
    if (failure != null) {
      throw failure;
    }
  }
}
