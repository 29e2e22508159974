package com.garletia.modules.cryptography.internal.errors;

import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

/**
 * Errors raised by the cryptography operations; callers tell them apart by the type of the {@code ModuleException}.
 */
public enum CryptoErrors implements ErrorTypeDefinition<CryptoErrors> {
  MISSING_KEY, PASSPHRASE, ENCRYPTION, DECRYPTION, SIGNATURE, VALIDATION, PARAMETERS, KEY, TRANSFORMATION
}
