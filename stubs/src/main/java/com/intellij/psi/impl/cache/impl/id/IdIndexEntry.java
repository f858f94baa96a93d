// Stand-in for the host's key of the identifier index: the hash of an identifier.
package com.intellij.psi.impl.cache.impl.id;

public final class IdIndexEntry {
  private final int wordHashCode;

  public IdIndexEntry(String word, boolean caseSensitively) { wordHashCode = (caseSensitively ? word : word.toLowerCase()).hashCode(); }

  public int getWordHashCode() { return wordHashCode; }

  @Override public boolean equals(Object o) { return o instanceof IdIndexEntry e && e.wordHashCode == wordHashCode; }
  @Override public int hashCode() { return wordHashCode; }
}
