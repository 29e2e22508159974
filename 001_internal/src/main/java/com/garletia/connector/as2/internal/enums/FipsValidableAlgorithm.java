package com.garletia.connector.as2.internal.enums;

/**
 * An algorithm that AS2FipsUtil can check against the FIPS 140-2 approved list.
 */
public interface FipsValidableAlgorithm {

  boolean isFipsCompliant();

  String getName();
}
