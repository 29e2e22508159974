/*
 * Defines the connector's error types for the Mule extension API, each tied to a generic Mule
 * error that getParent reports as its parent.
 */
package com.garletia.connector.as2.internal.error;

import static org.mule.runtime.extension.api.error.MuleErrors.CLIENT_SECURITY;
import static org.mule.runtime.extension.api.error.MuleErrors.SECURITY;
import static org.mule.runtime.extension.api.error.MuleErrors.TRANSFORMATION;
import static org.mule.runtime.extension.api.error.MuleErrors.VALIDATION;

import java.util.Optional;

import org.mule.runtime.extension.api.error.ErrorTypeDefinition;
import org.mule.runtime.extension.api.error.MuleErrors;

public enum AS2ErrorType implements ErrorTypeDefinition<AS2ErrorType> {

  /**
   * For example, DECRYPTION and SIGNATURE_VERIFY fall under SECURITY, while INFLATE and MIME_PARSE
   * fall under TRANSFORMATION.
   */
  DECRYPTION(SECURITY), SIGNATURE_VERIFY(SECURITY), INFLATE(TRANSFORMATION), MIME_PARSE(TRANSFORMATION), UNAUTHORIZED(
      CLIENT_SECURITY), CONFIGURATION(
          VALIDATION),

  NON_REPUDIATION_FAILURE(TRANSFORMATION),
  SECURITY_LEVEL(SECURITY),
  DUPLICATED_MESSAGE(VALIDATION);

  private MuleErrors parentErrorType;

  AS2ErrorType(MuleErrors parentErrorType) {
    this.parentErrorType = parentErrorType;
  }

  /**
   * Every constant passes a non-null parent, so this Optional always holds a value; ofNullable
   * only guards the field.
   */
  public Optional<ErrorTypeDefinition<? extends Enum<?>>> getParent() {
    return Optional.ofNullable(parentErrorType);
  }
}
