/*
 * Static helpers that act on a stream only when it has a given type, and otherwise do nothing.
 */
package com.garletia.connector.as2.internal.stream;

import com.garletia.connector.as2.internal.mime.parse.MimeBoundaryAwareInputStream;

import java.io.IOException;
import java.io.InputStream;

public class InputStreamAs2Util {

  public static void checkBufferNotEmpty(InputStream is) throws IOException {
    if (is instanceof As2BufferredInputStream) {
      ((As2BufferredInputStream) is).checkBuffer();
    }
  }

  /**
   * Pushes one byte back only into a MimeBoundaryAwareInputStream; any other stream is left
   * untouched.
   */
  public static void unread(InputStream is, int b) throws IOException {
    if (is instanceof MimeBoundaryAwareInputStream) {
      ((MimeBoundaryAwareInputStream) is).unread(b);
    }
  }

}
