// Stand-in for the host's document: text in memory, its lines counted from the line breaks.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.UserDataHolderBase;

/**
 * Keeps its text in a StringBuilder and finds line numbers and line starts by scanning for line
 * breaks on each call, so these lookups take time in proportion to the text before the offset or
 * line.
 */
public class DocumentImpl extends UserDataHolderBase implements com.intellij.openapi.editor.ex.DocumentEx {
  private final StringBuilder text;
  private long modificationStamp;

  public DocumentImpl(CharSequence text) { this.text = new StringBuilder(text); }

  @Override public synchronized String getText() { return text.toString(); }
  @Override public CharSequence getCharsSequence() { return getText(); }
  @Override public synchronized int getTextLength() { return text.length(); }
  @Override public synchronized int getLineCount() { return getLineNumber(text.length()) + 1; }

  @Override
  public synchronized int getLineNumber(int offset) {
    int line = 0;
    for (int i = 0; i < offset; i++) if (text.charAt(i) == '\n') line++;
    return line;
  }

  @Override
  public synchronized int getLineStartOffset(int line) {
    int offset = 0;
    for (int i = 0; i < line; i++) offset = text.indexOf("\n", offset) + 1;
    return offset;
  }

  @Override
  public synchronized int getLineEndOffset(int line) {
    int end = text.indexOf("\n", getLineStartOffset(line));
    return end < 0 ? text.length() : end;
  }

  @Override public void insertString(int offset, CharSequence s) { replaceString(offset, offset, s); }
  @Override public void deleteString(int startOffset, int endOffset) { replaceString(startOffset, endOffset, ""); }
  private final java.util.List<com.intellij.openapi.editor.event.DocumentListener> documentListeners = new java.util.concurrent.CopyOnWriteArrayList<>();
  @Override public void addDocumentListener(com.intellij.openapi.editor.event.DocumentListener listener) { documentListeners.add(listener); }
  @Override public void removeDocumentListener(com.intellij.openapi.editor.event.DocumentListener listener) { documentListeners.remove(listener); }

  /**
   * Edits go through without checking isWritable or the guarded blocks and without requiring a
   * write action, unlike the host's document, which throws for a change to a read-only document or
   * inside a guarded block.
   */
  @Override public void replaceString(int startOffset, int endOffset, CharSequence s) {
    com.intellij.openapi.editor.event.DocumentEvent event = new com.intellij.openapi.editor.event.DocumentEvent(this, startOffset, getText().substring(startOffset, endOffset), s.toString());
    inEventsHandling = true;
    try {
      for (var listener : documentListeners) listener.beforeDocumentChange(event);
      replaceText(startOffset, endOffset, s);
      for (var listener : documentListeners) listener.documentChanged(event);
    }
    finally {
      inEventsHandling = false;
    }
  }

  private volatile boolean inEventsHandling;
  /** True while the document's listeners are told of a change. */
  public boolean isInEventsHandling() { return inEventsHandling; }

  private synchronized void replaceText(int startOffset, int endOffset, CharSequence s) {
    text.replace(startOffset, endOffset, s.toString());
    // as the host, from the counter of modification stamps, so that a stamp set from it is never taken again
    modificationStamp = com.intellij.util.LocalTimeCounter.currentTime();
  }
  @Override public void setText(CharSequence s) { replaceString(0, getTextLength(), s); }
  @Override public long getModificationStamp() { return modificationStamp; }
  @Override public void setModificationStamp(long modificationStamp) { this.modificationStamp = modificationStamp; }

  /** Set on a document whose full-text replacements may touch its guarded blocks. */
  public static final com.intellij.openapi.util.Key<Boolean> IGNORE_RANGE_GUARDS_ON_FULL_UPDATE = com.intellij.openapi.util.Key.create("IGNORE_RANGE_GUARDS_ON_FULL_UPDATE");
  private final java.util.List<com.intellij.openapi.editor.RangeMarker> guardedBlocks = new java.util.concurrent.CopyOnWriteArrayList<>();
  @Override public java.util.List<com.intellij.openapi.editor.RangeMarker> getGuardedBlocks() { return guardedBlocks; }
  @Override public com.intellij.openapi.editor.RangeMarker createGuardedBlock(int startOffset, int endOffset) {
    com.intellij.openapi.editor.RangeMarker block = new com.intellij.openapi.editor.RangeMarker() {
      @Override public com.intellij.openapi.editor.Document getDocument() { return DocumentImpl.this; }
      @Override public int getStartOffset() { return startOffset; }
      @Override public int getEndOffset() { return endOffset; }
    };
    guardedBlocks.add(block);
    return block;
  }
  @Override public void removeGuardedBlock(com.intellij.openapi.editor.RangeMarker block) { guardedBlocks.remove(block); }
  private volatile boolean myReadOnly;
  @Override public boolean isWritable() { return !myReadOnly; }
  @Override public void setReadOnly(boolean isReadOnly) { myReadOnly = isReadOnly; }
}
