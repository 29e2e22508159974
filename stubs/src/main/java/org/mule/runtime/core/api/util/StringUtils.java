/* Stand-in for the host runtime's API: only the members this project calls. */
package org.mule.runtime.core.api.util;

public class StringUtils {

  public static boolean isBlank(String value) {
    return org.apache.commons.lang3.StringUtils.isBlank(value);
  }
}
