// Stand-in for the host's range of text offsets, end exclusive.
package com.intellij.openapi.util;

public class TextRange {
  public static final TextRange EMPTY_RANGE = new TextRange(0, 0);

  private final int startOffset;
  private final int endOffset;

  public TextRange(int startOffset, int endOffset) {
    if (startOffset > endOffset || startOffset < 0) throw new IllegalArgumentException("Invalid range [" + startOffset + "," + endOffset + ")");
    this.startOffset = startOffset;
    this.endOffset = endOffset;
  }

  public static TextRange create(int startOffset, int endOffset) { return new TextRange(startOffset, endOffset); }
  public static TextRange from(int offset, int length) { return new TextRange(offset, offset + length); }

  public int getStartOffset() { return startOffset; }
  public int getEndOffset() { return endOffset; }
  public int getLength() { return endOffset - startOffset; }
  public boolean isEmpty() { return startOffset == endOffset; }
  public boolean contains(int offset) { return startOffset <= offset && offset < endOffset; }
  public boolean containsOffset(int offset) { return startOffset <= offset && offset <= endOffset; }
  public boolean contains(TextRange range) { return startOffset <= range.startOffset && range.endOffset <= endOffset; }
  public boolean intersects(TextRange range) { return startOffset <= range.endOffset && range.startOffset <= endOffset; }
  public String substring(String text) { return text.substring(startOffset, endOffset); }
  public CharSequence subSequence(CharSequence text) { return text.subSequence(startOffset, endOffset); }
  public TextRange shiftRight(int delta) { return new TextRange(startOffset + delta, endOffset + delta); }
  public TextRange grown(int lengthDelta) { return new TextRange(startOffset, endOffset + lengthDelta); }

  @Override public boolean equals(Object o) { return o instanceof TextRange r && r.startOffset == startOffset && r.endOffset == endOffset; }
  @Override public int hashCode() { return 31 * startOffset + endOffset; }
  @Override public String toString() { return "(" + startOffset + "," + endOffset + ")"; }
}
