/* Stand-in for the host runtime's API: only the members this project calls. */
package org.mule.runtime.api.lifecycle;

import org.mule.runtime.api.exception.MuleException;

public interface Startable {

  void start() throws MuleException;
}
