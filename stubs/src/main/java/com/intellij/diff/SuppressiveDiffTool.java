// Stand-in for the host's diff tool that hides other tools for the requests it can show.
package com.intellij.diff;

import java.util.List;

public interface SuppressiveDiffTool extends DiffTool {
  List<Class<? extends DiffTool>> getSuppressedTools();
}
