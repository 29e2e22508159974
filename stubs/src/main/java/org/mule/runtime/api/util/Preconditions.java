/* Stand-in for the host runtime's API: only the members this project calls. */
package org.mule.runtime.api.util;

import java.util.function.Supplier;

public class Preconditions {

  public static void checkArgument(boolean condition, Supplier<String> errorMessage) {
    if (!condition) {
      throw new IllegalArgumentException(errorMessage.get());
    }
  }
}
