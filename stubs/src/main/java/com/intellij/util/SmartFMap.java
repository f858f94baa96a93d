// Stand-in for the host's immutable map: every change returns a new map and leaves this one as it is.
package com.intellij.util;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class SmartFMap<K, V> extends AbstractMap<K, V> {
  private static final SmartFMap<?, ?> EMPTY = new SmartFMap<>(Collections.emptyMap());
  private final Map<K, V> map;

  private SmartFMap(Map<K, V> map) { this.map = map; }

  @SuppressWarnings("unchecked")
  public static <K, V> SmartFMap<K, V> emptyMap() { return (SmartFMap<K, V>)EMPTY; }

  public SmartFMap<K, V> plus(K key, V value) {
    Map<K, V> copy = new LinkedHashMap<>(map);
    copy.put(key, value);
    return new SmartFMap<>(copy);
  }

  public SmartFMap<K, V> minus(K key) {
    if (!map.containsKey(key)) return this;
    Map<K, V> copy = new LinkedHashMap<>(map);
    copy.remove(key);
    return new SmartFMap<>(copy);
  }

  public SmartFMap<K, V> minusAll(Collection<? extends K> keys) {
    Map<K, V> copy = new LinkedHashMap<>(map);
    copy.keySet().removeAll(keys);
    return new SmartFMap<>(copy);
  }

  @Override
  public Set<Entry<K, V>> entrySet() { return Collections.unmodifiableMap(map).entrySet(); }
}
