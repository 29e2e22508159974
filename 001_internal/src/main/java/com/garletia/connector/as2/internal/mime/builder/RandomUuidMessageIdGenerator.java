/*
 * Builds AS2 message IDs of the form <timestamp-uuid@domain>, using the local date and time to the
 * second and a random UUID.
 */
package com.garletia.connector.as2.internal.mime.builder;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.UUID;

/**
 * Class for creating the unique message id for each AS2 message.
 *
 */
public class RandomUuidMessageIdGenerator implements AS2MessageIdGenerator {

  private static final String DATE_TIME_FORMAT = "yyyyMMddHHmmss";
  private boolean appendAs2ServersInfo;

  public RandomUuidMessageIdGenerator(boolean appendAs2ServersInfo) {
    this.appendAs2ServersInfo = appendAs2ServersInfo;
  }

  @Override
  public String generateMessageId(String sender, String receiver) {
    LocalDateTime now = LocalDateTime.now();
    DateTimeFormatter formatter = DateTimeFormatter.ofPattern(DATE_TIME_FORMAT);

    // When enabled, spaces become underscores and the two names are joined by '_', so sender "A B"
    // and receiver "C" give "A_B_C"; otherwise a fixed domain is used.
    String domainId =
        appendAs2ServersInfo ? sender.replace(' ', '_') + '_' + receiver.replace(' ', '_') : "MULESOFT";

    return String
        .format("<%s-%s@%s>", now.format(formatter), UUID.randomUUID().toString(), domainId);
  }
}
