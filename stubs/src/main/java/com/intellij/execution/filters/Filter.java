// Stand-in for the host's console filter, which finds hyperlinks and highlights in console lines.
package com.intellij.execution.filters;

import java.util.List;

public interface Filter {
  /** The hyperlinks and highlights found in one line, or null; entireLength is the console text's length up to the line's end. */
  Result applyFilter(String line, int entireLength);

  default boolean isDumbAware() { return false; }

  class ResultItem {
    private final int highlightStartOffset;
    private final int highlightEndOffset;
    private final Object hyperlinkInfo;

    public ResultItem(int highlightStartOffset, int highlightEndOffset, Object hyperlinkInfo) {
      this.highlightStartOffset = highlightStartOffset;
      this.highlightEndOffset = highlightEndOffset;
      this.hyperlinkInfo = hyperlinkInfo;
    }

    public int getHighlightStartOffset() { return highlightStartOffset; }
    public int getHighlightEndOffset() { return highlightEndOffset; }
    public Object getHyperlinkInfo() { return hyperlinkInfo; }
  }

  class Result {
    private final List<? extends ResultItem> resultItems;

    public Result(List<? extends ResultItem> resultItems) { this.resultItems = resultItems; }

    public Result(int highlightStartOffset, int highlightEndOffset, Object hyperlinkInfo) {
      this(List.of(new ResultItem(highlightStartOffset, highlightEndOffset, hyperlinkInfo)));
    }

    public List<? extends ResultItem> getResultItems() { return resultItems; }
  }
}
