/* Stand-in for the host runtime's API: only the members this project calls. */
package org.mule.runtime.api.scheduler;

import java.util.concurrent.ExecutorService;

public interface Scheduler extends ExecutorService {

  void stop();
}
