// Stand-in for the host's indexer part that scans a file with a filtering lexer.
package com.intellij.psi.impl.cache.impl;

import com.intellij.lexer.Lexer;

public interface IdAndToDoScannerBasedOnFilterLexer {
  Lexer createLexer(OccurrenceConsumer consumer);
}
