/*
 * Supplies the message id generator used for a given server-info setting.
 */
package com.garletia.connector.as2.internal.mime.builder;

public class AS2MessageIdGeneratorFactory {

  public AS2MessageIdGenerator getInstance(boolean includeServerInfo) {
    return new RandomUuidMessageIdGenerator(includeServerInfo);
  }
}
