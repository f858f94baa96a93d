// Stand-in for the host's collector of identifier and TODO occurrences that an indexing lexer reports.
package com.intellij.psi.impl.cache.impl;

import java.util.HashMap;
import java.util.Map;

public class OccurrenceConsumer {
  private final Map<String, Integer> occurrences = new HashMap<>();

  /** Records an occurrence of the text with the given context mask. */
  public void addOccurrence(CharSequence text, int occurrenceMask) { occurrences.merge(text.toString(), occurrenceMask, (a, b) -> a | b); }

  public Map<String, Integer> getOccurrences() { return occurrences; }
}
