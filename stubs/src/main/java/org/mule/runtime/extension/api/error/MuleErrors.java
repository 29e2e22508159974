/* Stand-in for the host runtime's API: only the members this project calls. */
package org.mule.runtime.extension.api.error;

public enum MuleErrors implements ErrorTypeDefinition<MuleErrors> {
  ANY, SECURITY, CLIENT_SECURITY, TRANSFORMATION, VALIDATION
}
