// Stand-in for the host's data context made of given values, over an optional parent context.
package com.intellij.openapi.actionSystem.impl;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataKey;

import java.util.HashMap;
import java.util.Map;

public final class SimpleDataContext implements DataContext {
  private final Map<String, Object> values;
  private final DataContext parent;

  private SimpleDataContext(Map<String, Object> values, DataContext parent) {
    this.values = values;
    this.parent = parent;
  }

  @Override
  public Object getData(String dataId) {
    if (values.containsKey(dataId)) return values.get(dataId);
    return parent == null ? null : parent.getData(dataId);
  }

  public static <T> DataContext getSimpleContext(DataKey<T> key, T value, DataContext parent) {
    Map<String, Object> map = new HashMap<>();
    map.put(key.getName(), value);
    return new SimpleDataContext(map, parent);
  }

  public static <T> DataContext getSimpleContext(DataKey<T> key, T value) { return getSimpleContext(key, value, null); }

  public static Builder builder() { return new Builder(); }

  public static final class Builder {
    private final Map<String, Object> values = new HashMap<>();
    private DataContext parent;

    public Builder setParent(DataContext parent) { this.parent = parent; return this; }

    public <T> Builder add(DataKey<? super T> key, T value) {
      if (value != null) values.put(key.getName(), value);
      return this;
    }

    public DataContext build() { return new SimpleDataContext(values, parent); }
  }
}
