/*
 * Tells the Mule runtime that the operation using this provider may raise three error types:
 * configuration, MIME parse and signature verification failures.
 */
package com.garletia.connector.as2.internal.error.provider;

import com.google.common.collect.ImmutableSet;
import com.garletia.connector.as2.internal.error.AS2ErrorType;

import java.util.Set;

import org.mule.runtime.extension.api.annotation.error.ErrorTypeProvider;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

public class MDNHandlerErrorTypeProvider implements ErrorTypeProvider {

  @Override
  public Set<ErrorTypeDefinition> getErrorTypes() {
    // ImmutableSet keeps the insertion order and cannot be changed afterwards, so the declared
    // errors stay fixed.
    ImmutableSet.Builder<ErrorTypeDefinition> builder = ImmutableSet.builder();

    builder.add(AS2ErrorType.CONFIGURATION);
    builder.add(AS2ErrorType.MIME_PARSE);
    builder.add(AS2ErrorType.SIGNATURE_VERIFY);

    return builder.build();
  }
}
