package com.garletia.connector.as2.internal.send.headers;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This implementation ensures that the header's name is compliant with RFC 7230
 */

public class HttpHeadersNameRule implements HeaderValidationRule {

  @Override
  public boolean isValidHeader(Map.Entry<String, String> header) {
    // When the regular expression not match a compliance with the RFC 7230
    // will be observed
    Pattern pattern = Pattern.compile("^[a-zA-Z0-9\\'`#$%&*+.^_|~!-]+$");
    // The anchors make find() test the whole name, and the + rejects an empty name; space, colon
    // or parentheses anywhere fail.
    Matcher matcher = pattern.matcher(header.getKey());
    return matcher.find();
  }

  @Override
  public String getWarningMessage(Map.Entry<String, String> header) {
    return String.format("The header '%s' won't be added, because it's not compliant with the RFC 7230", header.getKey());
  }

}
