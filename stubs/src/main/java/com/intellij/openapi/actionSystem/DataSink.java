// Stand-in for the host's data sink: a component puts the values of its data keys into it.
package com.intellij.openapi.actionSystem;

public interface DataSink {
  <T> void set(DataKey<T> key, T data);
  default <T> void setNull(DataKey<T> key) { set(key, null); }
}
