package com.garletia.connector.as2.internal.send.headers;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This implementation ensures that the header's value is compliant with RFC
 * 7230
 */

public class HttpHeadersValueRule implements HeaderValidationRule {

  @Override
  public boolean isValidHeader(Map.Entry<String, String> header) {
    String headerValue = header.getValue();
    // When the regular expression not match a compliance with the RFC 7230
    // will be observed
    Pattern pattern = Pattern.compile("^[\\x09\\x20-\\x7E\\x80-\\xFF]*$");
    // Allows tab, visible ASCII and 0x80-0xFF; the * lets an empty value pass.
    Matcher matcher = pattern.matcher(headerValue);
    // All three checks must hold, e.g. "abc" passes while " abc", "abc\t" or "a\r\nb" fail.
    return matcher.find() && !containsCRLF(headerValue) && !startEndWithSpaceOrTab(headerValue);
  }

  @Override
  public String getWarningMessage(Map.Entry<String, String> header) {
    return String.format(
                         "The header '%s' with the value '%s' won't be added because it is not compliant with the RFC 7230",
                         header.getKey(), header.getValue());
  }

  /**
   * Only one leading or trailing space or tab is enough to reject the value.
   */
  private boolean startEndWithSpaceOrTab(String text) {
    return text.startsWith(" ") || text.startsWith("\t") || text.endsWith(" ") || text.endsWith("\t");
  }

  private boolean containsCRLF(String text) {
    return text.contains("\n") || text.contains("\r");
  }

}
