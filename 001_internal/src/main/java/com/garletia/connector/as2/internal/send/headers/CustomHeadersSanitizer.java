/*
 * Filters a header map in place. Each entry is checked against the registered rules in the order
 * they were added, and an entry that fails any rule is logged and removed. The map must allow
 * removal through its entry-set iterator.
 */
package com.garletia.connector.as2.internal.send.headers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic implementation of sanitizer of custom headers
 */
public class CustomHeadersSanitizer {

  private static final Logger LOGGER = LoggerFactory.getLogger(CustomHeadersSanitizer.class);

  private List<HeaderValidationRule> validationRules = new ArrayList<>();

  /**
   * Removes, with a warning, each header that does not meet one of the rules.
   */
  public void sanitizeHeaders(Map<String, String> headers) {
    Iterator<Map.Entry<String, String>> iterator = headers.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry<String, String> header = iterator.next();
      for (HeaderValidationRule rule : validationRules) {
        if (!rule.isValidHeader(header)) {
          LOGGER.warn(rule.getWarningMessage(header));
          // Removing through the iterator avoids a ConcurrentModificationException. The break
          // stops later rules from acting on an entry that is already gone, so only the first
          // failing rule's warning is logged.
          iterator.remove();
          break;
        }
      }
    }
  }

  public void addRule(HeaderValidationRule rule) {
    validationRules.add(rule);
  }

  public void addRules(List<HeaderValidationRule> rules) {
    validationRules.addAll(rules);
  }

}
