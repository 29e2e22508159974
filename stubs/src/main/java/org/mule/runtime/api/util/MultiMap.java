/* Stand-in for the host runtime's API: only the members this project calls. */
package org.mule.runtime.api.util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** A map that keeps its entries in insertion order. */
public class MultiMap<K, V> extends LinkedHashMap<K, V> {

  public Map<K, V> toImmutableMultiMap() {
    return Collections.unmodifiableMap(new LinkedHashMap<>(this));
  }
}
