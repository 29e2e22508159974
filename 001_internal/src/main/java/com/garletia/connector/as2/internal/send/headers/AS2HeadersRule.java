package com.garletia.connector.as2.internal.send.headers;

import com.garletia.connector.as2.internal.utils.AS2HeaderConstants;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of the HeaderValidationRule to ensure that a custom header
 * cannot override an AS2 header
 */
public class AS2HeadersRule implements HeaderValidationRule {

  /**
   * Names from AS2HeaderConstants, kept in their original case; matching lowercases them on every
   * check.
   */
  private Set<String> as2Headers = AS2HeaderConstants.getHeadersAsSet();

  /**
   * This implementation ensures tha a header cannot override other one
   */
  @Override
  public boolean isValidHeader(Map.Entry<String, String> header) {
    // Case-insensitive: a custom header is rejected when any AS2 header has the same name in any
    // letter case.
    return !getAs2HeadersToLowerCase().contains(header.getKey().toLowerCase());
  }

  @Override
  public String getWarningMessage(Map.Entry<String, String> header) {
    return String.format("The existing header '%s' won't be overridden by the custom one.", header.getKey());
  }

  /**
   * Builds a new lowercased copy on each call, so the stored set is never altered.
   */
  private Set<String> getAs2HeadersToLowerCase() {
    HashSet<String> lowerCaseHeaders = new HashSet<>();
    as2Headers.forEach(header -> lowerCaseHeaders.add(header.toLowerCase()));
    return lowerCaseHeaders;
  }

}
