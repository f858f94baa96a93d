// Stand-in for the host's diff tool: a named way of showing diff requests.
package com.intellij.diff;

import com.intellij.diff.requests.DiffRequest;

public interface DiffTool {
  String getName();
  boolean canShow(DiffContext context, DiffRequest request);
}
