/*
 * Supplies a fresh random boundary generator on each call.
 */
package com.garletia.connector.as2.internal.mime.builder;

public class BoundaryIdentifierGeneratorFactory {

  public BoundaryIdentifierGenerator getInstance() {
    return new RandomBoundaryIdentifierGenerator();
  }

}
