/* Stand-in for the host runtime's API: only the members this project calls. */
package org.mule.runtime.http.api.domain;

import java.util.Map;

import org.mule.runtime.api.util.MultiMap;

/** A {@link MultiMap} of headers whose names match ignoring case. */
public class CaseInsensitiveMultiMap extends MultiMap<String, String> {

  private Object existingKey(Object key) {
    for (String candidate : keySet()) {
      if (candidate.equalsIgnoreCase(String.valueOf(key))) {
        return candidate;
      }
    }
    return key;
  }

  @Override
  public String put(String key, String value) {
    return super.put((String) existingKey(key), value);
  }

  @Override
  public void putAll(Map<? extends String, ? extends String> map) {
    map.forEach(this::put);
  }

  @Override
  public String get(Object key) {
    return super.get(existingKey(key));
  }

  @Override
  public boolean containsKey(Object key) {
    return super.containsKey(existingKey(key));
  }

  @Override
  public String remove(Object key) {
    return super.remove(existingKey(key));
  }
}
