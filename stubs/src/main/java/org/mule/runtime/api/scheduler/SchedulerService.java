/* Stand-in for the host runtime's API: only the members this project calls. */
package org.mule.runtime.api.scheduler;

/** The host supplies the implementation. */
public interface SchedulerService {

  Scheduler cpuIntensiveScheduler();
}
