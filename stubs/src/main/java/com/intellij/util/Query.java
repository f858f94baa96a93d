// Stand-in for the host's query: a lazily computed collection of search results.
package com.intellij.util;

import java.util.Collection;

public interface Query<T> extends Iterable<T> {
  Collection<T> findAll();

  default T findFirst() {
    var it = iterator();
    return it.hasNext() ? it.next() : null;
  }
}
