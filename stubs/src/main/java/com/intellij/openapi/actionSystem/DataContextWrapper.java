// Stand-in for the host's data context that wraps a parent context and falls back to it.
package com.intellij.openapi.actionSystem;

public class DataContextWrapper implements DataContext {
  private final DataContext parent;

  public DataContextWrapper(DataContext parent) { this.parent = parent; }

  public DataContext getParent() { return parent; }

  @Override public Object getData(String dataId) { return parent.getData(dataId); }
}
