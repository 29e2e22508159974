/*
 * Declares the error types a signing operation can raise: SIGNATURE, plus the shared MISSING_KEY,
 * PASSPHRASE, KEY and PARAMETERS errors.
 */
package com.garletia.modules.cryptography.internal.errors;

import static com.garletia.modules.cryptography.internal.errors.CryptoErrors.*;

import java.util.Set;

import org.mule.runtime.extension.api.annotation.error.ErrorTypeProvider;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

/**
 * Errors a signing operation raises.
 */
public class SignatureErrorTypeProvider implements ErrorTypeProvider {

  @Override
  public Set<ErrorTypeDefinition> getErrorTypes() {
    return Set.of(SIGNATURE, MISSING_KEY, PASSPHRASE, KEY, PARAMETERS);
  }
}
