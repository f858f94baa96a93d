// Stand-in for the host's diff tool that shows a request in a viewer of its own.
package com.intellij.diff;

import com.intellij.diff.requests.DiffRequest;

public interface FrameDiffTool extends DiffTool {
  DiffViewer createComponent(DiffContext context, DiffRequest request);

  interface DiffViewer {
  }
}
