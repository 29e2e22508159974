/* Stand-in for the host runtime's API: only the members this project calls. */
package org.mule.runtime.api.lifecycle;

public interface Initialisable {

  void initialise() throws InitialisationException;
}
