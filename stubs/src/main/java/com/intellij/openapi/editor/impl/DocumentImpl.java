// Stand-in for the host's document: text in memory, its lines counted from the line breaks.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.UserDataHolderBase;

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
  @Override public synchronized void replaceString(int startOffset, int endOffset, CharSequence s) {
    text.replace(startOffset, endOffset, s.toString());
    modificationStamp++;
  }
  @Override public void setText(CharSequence s) { replaceString(0, getTextLength(), s); }
  @Override public long getModificationStamp() { return modificationStamp; }
  @Override public void setModificationStamp(long modificationStamp) { this.modificationStamp = modificationStamp; }
  @Override public boolean isWritable() { return true; }
}
