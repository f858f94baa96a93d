// Stand-in for the host's document with a settable modification stamp.
package com.intellij.openapi.editor.ex;

import com.intellij.openapi.editor.Document;

public interface DocumentEx extends Document {
  void setModificationStamp(long modificationStamp);
  /** The ranges that edits must not touch. */
  java.util.List<com.intellij.openapi.editor.RangeMarker> getGuardedBlocks();
  com.intellij.openapi.editor.RangeMarker createGuardedBlock(int startOffset, int endOffset);
  void removeGuardedBlock(com.intellij.openapi.editor.RangeMarker block);
}
