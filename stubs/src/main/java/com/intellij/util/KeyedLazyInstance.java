// Stand-in for the host's keyed lazy instance: an extension that is created on first use and known by a key.
package com.intellij.util;

public interface KeyedLazyInstance<T> {
  String getKey();
  T getInstance();
}
