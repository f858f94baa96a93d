// Stand-in for the host's supplier of a value.
package com.intellij.util;

@FunctionalInterface
public interface Producer<T> {
  T produce();
}
