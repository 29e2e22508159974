/*
 * Carries a connector failure as a Mule module error, optionally with the MDN disposition to
 * report for it. Constructors without an error type fall back to MuleErrors.ANY, and those that
 * take a cause append the cause's message to their own.
 */
package com.garletia.connector.as2.internal.error.exception;

import com.garletia.connector.as2.internal.error.AS2ErrorType;
import com.garletia.connector.as2.internal.error.DispositionType;

import org.mule.runtime.extension.api.error.MuleErrors;
import org.mule.runtime.extension.api.exception.ModuleException;

public class AS2ExtensionException extends ModuleException {

  /**
   * Null unless one of the two disposition constructors set it.
   */
  private DispositionType disposition;

  /**
   * Joins the two texts with ". ", so "Decryption failed" with cause "bad key" gives "Decryption
   * failed. bad key". A cause with no message leaves the text unchanged, and a null cause throws
   * NullPointerException here.
   */
  private static String buildMessage(String message, Throwable originalException) {
    if (originalException.getMessage() == null) {
      return message;
    } else {

      return message + ". " + originalException.getMessage();
    }
  }

  public AS2ExtensionException(String message) {
    super(message, MuleErrors.ANY);
  }

  public AS2ExtensionException(String message, Throwable exception) {
    super(buildMessage(message, exception), MuleErrors.ANY, exception);
  }

  public AS2ExtensionException(String message, AS2ErrorType errorType) {
    super(message, errorType);
  }

  public AS2ExtensionException(String message, AS2ErrorType errorType, Throwable exception) {
    super(buildMessage(message, exception), errorType, exception);
  }

  public AS2ExtensionException(DispositionType disposition, String message, AS2ErrorType errorType) {
    super(message, errorType);
    this.disposition = disposition;
  }
  public AS2ExtensionException(DispositionType disposition, String message, AS2ErrorType errorType, Throwable exception) {
    super(buildMessage(message, exception), errorType, exception);
    this.disposition = disposition;
  }

  public DispositionType getDisposition() {
    return disposition;
  }
}
