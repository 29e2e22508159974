/* Stand-in for the host runtime's API: only the members this project calls. */
package org.mule.runtime.api.i18n;

public class I18nMessageFactory {

  public static I18nMessage createStaticMessage(String message) {
    return new I18nMessage(message);
  }
}
