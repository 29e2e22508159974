package com.garletia.connector.as2.internal.mime.builder;

/**
 * Argument order matters: sender id first, receiver id second.
 */
public interface AS2MessageIdGenerator {

  /**
   * Generates an id for a message sent from the first partner to the second.
   * 
   * @param as2FromPartnerId
   * @param as2ToPartnerId
   */
  String generateMessageId(String as2FromPartnerId, String as2ToPartnerId);
}
