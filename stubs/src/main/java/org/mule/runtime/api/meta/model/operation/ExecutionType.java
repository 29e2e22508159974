/* Stand-in for the host runtime's API: only the members this project calls. */
package org.mule.runtime.api.meta.model.operation;

public enum ExecutionType {
  CPU_LITE, BLOCKING, CPU_INTENSIVE
}
