package com.garletia.connectors.rosettanet.extension.internal.rnif;

import java.util.function.Supplier;

/**
 * JavaMail finds its content handlers through the thread's context class loader, so its calls run
 * with this library's class loader set there.
 */
public class MimeUtils {

  private MimeUtils() {}

  public static <T> T runJavaMail(Supplier<T> action) {
    Thread thread = Thread.currentThread();
    ClassLoader previous = thread.getContextClassLoader();
    thread.setContextClassLoader(MimeUtils.class.getClassLoader());
    try {
      return action.get();
    } finally {
      thread.setContextClassLoader(previous);
    }
  }
}
