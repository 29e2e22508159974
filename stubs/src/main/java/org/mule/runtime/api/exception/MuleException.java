/* Stand-in for the host runtime's API: only the members this project calls. */
package org.mule.runtime.api.exception;

public class MuleException extends Exception {

  public MuleException(String message, Throwable cause) {
    super(message, cause);
  }
}
