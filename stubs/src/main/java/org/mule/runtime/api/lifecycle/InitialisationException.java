/* Stand-in for the host runtime's API: only the members this project calls. */
package org.mule.runtime.api.lifecycle;

import org.mule.runtime.api.exception.MuleException;

public class InitialisationException extends MuleException {

  public InitialisationException(Throwable cause, Initialisable component) {
    super("Could not initialise " + component.getClass().getName() + ": " + cause.getMessage(), cause);
  }
}
