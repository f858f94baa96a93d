// Stand-in for the host's immutable map from keys to values; each change gives a new map.
package com.intellij.util.keyFMap;

import com.intellij.openapi.util.Key;
import java.util.HashMap;
import java.util.Map;

public final class KeyFMap {
  public static final KeyFMap EMPTY_MAP = new KeyFMap(Map.of());

  private final Map<Key<?>, Object> map;

  private KeyFMap(Map<Key<?>, Object> map) { this.map = map; }

  @SuppressWarnings("unchecked")
  public <V> V get(Key<V> key) { return (V)map.get(key); }

  public <V> KeyFMap plus(Key<V> key, V value) {
    Map<Key<?>, Object> copy = new HashMap<>(map);
    copy.put(key, value);
    return new KeyFMap(copy);
  }

  public boolean isEmpty() { return map.isEmpty(); }
}
