// Stand-in for the host's typed key into a data context.
package com.intellij.openapi.actionSystem;

public final class DataKey<T> {
  private final String name;

  private DataKey(String name) { this.name = name; }

  /**
   * Makes a new key on every call; IntelliJ keeps one key per name.
   */
  public static <T> DataKey<T> create(String name) { return new DataKey<>(name); }
  public String getName() { return name; }
  public T getData(DataContext context) { return context.getData(this); }
  public boolean is(String dataId) { return name.equals(dataId); }
  @Override public String toString() { return name; }
}
