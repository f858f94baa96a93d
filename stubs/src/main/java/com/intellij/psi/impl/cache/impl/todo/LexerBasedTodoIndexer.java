// Stand-in for the host's TODO indexer that lexes a file.
package com.intellij.psi.impl.cache.impl.todo;

import com.intellij.psi.impl.cache.impl.IdAndToDoScannerBasedOnFilterLexer;
import com.intellij.util.indexing.FileContent;
import java.util.Map;

public abstract class LexerBasedTodoIndexer implements IdAndToDoScannerBasedOnFilterLexer {
  public abstract Map<TodoIndexEntry, Integer> map(FileContent inputData);
}
