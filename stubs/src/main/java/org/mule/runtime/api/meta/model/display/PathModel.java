/* Stand-in for the host runtime's API: only the members this project calls. */
package org.mule.runtime.api.meta.model.display;

public class PathModel {

  public enum Type {
    ANY, FILE, DIRECTORY
  }

  public enum Location {
    ANY, EMBEDDED, EXTERNAL
  }
}
