// Stand-in for the host's factory of concurrent collections.
package com.intellij.concurrency;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ConcurrentCollectionFactory {
  public static <T> Set<T> createConcurrentSet() { return ConcurrentHashMap.newKeySet(); }
}
