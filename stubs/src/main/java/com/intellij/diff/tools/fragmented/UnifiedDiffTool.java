// Stand-in for the host's unified (one-pane) diff tool; the stand-in host does not show it.
package com.intellij.diff.tools.fragmented;

import com.intellij.diff.DiffContext;
import com.intellij.diff.FrameDiffTool;
import com.intellij.diff.requests.DiffRequest;

public class UnifiedDiffTool implements FrameDiffTool {
  @Override public String getName() { return "Unified viewer"; }
  /**
   * Always false here, unlike the host's tool, which can show two-sided text requests.
   */
  @Override public boolean canShow(DiffContext context, DiffRequest request) { return false; }
  @Override public DiffViewer createComponent(DiffContext context, DiffRequest request) {
    throw new UnsupportedOperationException("stand-in host: no unified diff viewer");
  }
}
