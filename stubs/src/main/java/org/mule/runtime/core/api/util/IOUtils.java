/* Stand-in for the host runtime's API: only the members this project calls. */
package org.mule.runtime.core.api.util;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;

public class IOUtils {

  public static void closeQuietly(Closeable closeable) {
    org.apache.commons.io.IOUtils.closeQuietly(closeable);
  }

  /** Unchecked, as the callers take it: an I/O fault comes out as {@link UncheckedIOException}. */
  public static byte[] toByteArray(InputStream input) {
    try {
      return org.apache.commons.io.IOUtils.toByteArray(input);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public static String toString(InputStream input) throws IOException {
    return org.apache.commons.io.IOUtils.toString(input, Charset.defaultCharset());
  }

  public static long copyLarge(InputStream input, OutputStream output) throws IOException {
    return org.apache.commons.io.IOUtils.copyLarge(input, output);
  }

  /** A file path first, then the class path; null when neither has it. */
  public static InputStream getResourceAsStream(String resourceName, Class<?> callingClass) throws IOException {
    File file = new File(resourceName);
    if (file.isFile()) {
      return new FileInputStream(file);
    }
    InputStream stream = callingClass.getClassLoader().getResourceAsStream(resourceName);
    if (stream == null) {
      stream = Thread.currentThread().getContextClassLoader().getResourceAsStream(resourceName);
    }
    return stream;
  }
}
