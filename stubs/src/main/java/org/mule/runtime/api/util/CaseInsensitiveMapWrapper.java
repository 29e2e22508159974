/* Stand-in for the host runtime's API: only the members this project calls. */
package org.mule.runtime.api.util;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** A map whose keys match ignoring case but keep the spelling they were first put with. */
public class CaseInsensitiveMapWrapper<T> extends AbstractMap<String, T> {

  private final Map<String, Entry<String, T>> entries = new LinkedHashMap<>();

  private static String fold(Object key) {
    return key == null ? null : key.toString().toLowerCase(Locale.ROOT);
  }

  @Override
  public T put(String key, T value) {
    Entry<String, T> entry = entries.get(fold(key));
    if (entry == null) {
      entries.put(fold(key), new SimpleEntry<>(key, value));
      return null;
    }
    return entry.setValue(value);
  }

  @Override
  public T get(Object key) {
    Entry<String, T> entry = entries.get(fold(key));
    return entry == null ? null : entry.getValue();
  }

  @Override
  public boolean containsKey(Object key) {
    return entries.containsKey(fold(key));
  }

  @Override
  public T remove(Object key) {
    Entry<String, T> entry = entries.remove(fold(key));
    return entry == null ? null : entry.getValue();
  }

  @Override
  public Set<Entry<String, T>> entrySet() {
    return new AbstractSet<Entry<String, T>>() {

      @Override
      public Iterator<Entry<String, T>> iterator() {
        return entries.values().iterator();
      }

      @Override
      public int size() {
        return entries.size();
      }
    };
  }
}
