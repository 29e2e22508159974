/*
 * Pairs each MDN disposition outcome with a status word, an optional modifier and an optional
 * description, and the getters return these as plain strings.
 */
package com.garletia.connector.as2.internal.error;

/**
 * This is an enum which contains different values for the `Disposition` header for MDN
 */
public enum DispositionType {

  /**
   * The plain outcome carries no modifier or description, so getStatusModifier and
   * getStatusDescription both return null for it.
   */
  PROCESSED(Status.PROCESSED, null, null),
  PROCESSED_ERROR_AUTHENTICATION_FAILED(Status.PROCESSED, Modifier.ERROR, "authentication-failed"),
  PROCESSED_ERROR_DECRYPTION_FAILED(Status.PROCESSED, Modifier.ERROR, "decryption-failed"),
  PROCESSED_ERROR_DECOMPRESSION_FAILED(Status.PROCESSED, Modifier.ERROR, "decompression-failed"),
  PROCESSED_ERROR_INTEGRITY_CHECK_FAILED(Status.PROCESSED, Modifier.ERROR, "integrity-check-failed"),
  PROCESSED_ERROR_UNEXPECTED_PROCESSING_ERROR(Status.PROCESSED, Modifier.ERROR, "unexpected-processing-error"),
  PROCESSED_ERROR_UNKNOWN_TRADING_PARTNER(Status.PROCESSED, Modifier.ERROR, "unknown-trading-partner"),
  INSUFFICIENT_MESSAGE_SECURITY(Status.PROCESSED, Modifier.ERROR, "insufficient-message-security"),
  DUPLICATE_DOCUMENT(Status.PROCESSED, Modifier.ERROR, "duplicate-document"),
  /**
   * This is the only outcome with the failed status and the failure modifier; every other constant
   * reports status "processed".
   */
  FAILED_UNSUPPORTED_FORMAT(Status.FAILED, Modifier.FAILURE, "unsupported format");

  private Status status;
  private Modifier statusModifier;
  private String statusDescription;

  DispositionType(Status status, Modifier statusModifier, String statusDescription) {
    this.status = status;
    this.statusModifier = statusModifier;
    this.statusDescription = statusDescription;
  }

  public String getStatus() {
    return status.getStatus();
  }

  /**
   * Returns null when no modifier is set, and otherwise the lowercase word, for example "error"
   * for PROCESSED_ERROR_DECRYPTION_FAILED.
   */
  public String getStatusModifier() {
    return statusModifier == null ? null : statusModifier.getModifier();
  }

  public String getStatusDescription() {
    return statusDescription;
  }

  /**
   * Status and Modifier are private, so outside code sees only their string forms through the
   * getters above.
   */
  private enum Status {
    PROCESSED("processed"), FAILED("failed");

    private String status;

    Status(String status) {
      this.status = status;
    }

    String getStatus() {
      return status;
    }
  }

  private enum Modifier {
    WARNING("warning"), ERROR("error"), FAILURE("failure");

    private String modifier;

    Modifier(String modifier) {
      this.modifier = modifier;
    }

    String getModifier() {
      return modifier;
    }
  }
}
