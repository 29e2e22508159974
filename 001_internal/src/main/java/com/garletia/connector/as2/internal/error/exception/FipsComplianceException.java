package com.garletia.connector.as2.internal.error.exception;

/**
 * Thrown when an algorithm that is not FIPS compliant is used where FIPS compliance is required.
 */
public class FipsComplianceException extends Exception {

  public FipsComplianceException(String message) {
    super(message);
  }
}
