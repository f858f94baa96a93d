// Stand-in for the host's editable text with line bookkeeping.
package com.intellij.openapi.editor;

import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.UserDataHolder;

public interface Document extends UserDataHolder {
  String getText();
  default String getText(TextRange range) { return range.substring(getText()); }
  CharSequence getCharsSequence();
  default CharSequence getImmutableCharSequence() { return getText(); }
  int getTextLength();
  default RangeMarker createRangeMarker(int startOffset, int endOffset) {
    Document document = this;
    // These offsets stay fixed as the text changes, unlike the host's markers, which follow edits.
    return new RangeMarker() {
      @Override public Document getDocument() { return document; }
      @Override public int getStartOffset() { return startOffset; }
      @Override public int getEndOffset() { return endOffset; }
    };
  }
  int getLineCount();
  int getLineNumber(int offset);
  int getLineStartOffset(int line);
  int getLineEndOffset(int line);
  void insertString(int offset, CharSequence s);
  void deleteString(int startOffset, int endOffset);
  void replaceString(int startOffset, int endOffset, CharSequence s);
  void setText(CharSequence text);
  long getModificationStamp();
  boolean isWritable();
  void addDocumentListener(com.intellij.openapi.editor.event.DocumentListener listener);
  void removeDocumentListener(com.intellij.openapi.editor.event.DocumentListener listener);
  /** Adds the listener until [parentDisposable] is disposed. */
  default void addDocumentListener(com.intellij.openapi.editor.event.DocumentListener listener, com.intellij.openapi.Disposable parentDisposable) {
    addDocumentListener(listener);
    com.intellij.openapi.util.Disposer.register(parentDisposable, () -> removeDocumentListener(listener));
  }
  void setReadOnly(boolean isReadOnly);
  /** Whether the document refuses changes; documents that do not track it are writable. */
  default boolean isReadOnly() { return !isWritable(); }
}
