package com.garletia.connector.as2.internal.send.headers;

import java.util.Map;

/**
 * API to implement for validating each one of the rules for custom headers
 */
public interface HeaderValidationRule {

  /**
   * @param header
   * @return wether is valid rule of not
   */
  boolean isValidHeader(Map.Entry<String, String> header);

  /**
   * Each Header Validation rule must providea a warning to inform the user
   */
  String getWarningMessage(Map.Entry<String, String> header);

}
