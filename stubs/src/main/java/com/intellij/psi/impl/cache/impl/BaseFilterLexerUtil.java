// Stand-in for the host's index entries computed with a filtering lexer; the stand-in host has no indexes.
package com.intellij.psi.impl.cache.impl;

import com.intellij.psi.impl.cache.impl.id.IdIndexEntry;
import com.intellij.psi.impl.cache.impl.todo.TodoIndexEntry;
import com.intellij.util.indexing.FileContent;
import java.util.Map;

public final class BaseFilterLexerUtil {
  private BaseFilterLexerUtil() {}

  public static Map<IdIndexEntry, Integer> calcIdEntries(FileContent content, IdAndToDoScannerBasedOnFilterLexer indexer) {
    // Always throws, where the platform scans the content with the indexer's lexer.
    throw new UnsupportedOperationException("stand-in host: no identifier index");
  }

  public static Map<TodoIndexEntry, Integer> calcTodoEntries(FileContent content, IdAndToDoScannerBasedOnFilterLexer indexer) {
    throw new UnsupportedOperationException("stand-in host: no TODO index");
  }
}
