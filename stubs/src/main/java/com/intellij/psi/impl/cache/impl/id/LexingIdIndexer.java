// Stand-in for the host's identifier indexer that lexes a file.
package com.intellij.psi.impl.cache.impl.id;

import com.intellij.util.indexing.FileContent;
import java.util.Map;

public interface LexingIdIndexer {
  Map<IdIndexEntry, Integer> map(FileContent inputData);
}
