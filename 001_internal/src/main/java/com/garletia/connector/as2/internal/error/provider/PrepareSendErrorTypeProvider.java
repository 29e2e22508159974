/*
 * Declares CONFIGURATION as the only error type the operation using this provider may raise,
 * returned as an immutable one-element set.
 */
package com.garletia.connector.as2.internal.error.provider;

import com.google.common.collect.ImmutableSet;
import com.garletia.connector.as2.internal.error.AS2ErrorType;

import java.util.Set;

import org.mule.runtime.extension.api.annotation.error.ErrorTypeProvider;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

public class PrepareSendErrorTypeProvider implements ErrorTypeProvider {

  @Override
  public Set<ErrorTypeDefinition> getErrorTypes() {
    ImmutableSet.Builder<ErrorTypeDefinition> builder = ImmutableSet.builder();

    builder.add(AS2ErrorType.CONFIGURATION);

    return builder.build();
  }
}
