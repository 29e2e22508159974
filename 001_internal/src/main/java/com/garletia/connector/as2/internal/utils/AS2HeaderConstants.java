package com.garletia.connector.as2.internal.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Names of the headers an outgoing AS2 message sets itself, which custom headers may not replace.
 */
public class AS2HeaderConstants {

  private static final Set<String> HEADERS = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(
      "Mime-Version", "AS2-Version", "AS2-From", "AS2-To", "Subject", "Message-ID",
      "Content-Type", "Content-Transfer-Encoding", "Content-Disposition", "Content-Description",
      "Disposition-Notification-To", "Disposition-Notification-Options", "Receipt-Delivery-Option")));

  private AS2HeaderConstants() {}

  public static Set<String> getHeadersAsSet() {
    return HEADERS;
  }
}
