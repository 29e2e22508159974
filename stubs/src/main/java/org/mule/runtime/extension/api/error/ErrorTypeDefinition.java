/* Stand-in for the host runtime's API: only the members this project calls. */
package org.mule.runtime.extension.api.error;

import java.util.Optional;

public interface ErrorTypeDefinition<E extends Enum<E>> {

  default Optional<ErrorTypeDefinition<? extends Enum<?>>> getParent() {
    return Optional.empty();
  }
}
