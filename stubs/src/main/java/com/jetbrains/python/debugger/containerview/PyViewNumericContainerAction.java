// Stand-in for the host Python debugger's action that opens a value in the data viewer.
package com.jetbrains.python.debugger.containerview;

import com.intellij.openapi.project.Project;
import com.jetbrains.python.debugger.PyDebugValue;

public final class PyViewNumericContainerAction {
  private PyViewNumericContainerAction() { }

  public static void showNumericViewer(Project project, PyDebugValue value) {
    // This stub always throws, unlike the host plug-in, where this call opens the value in the
    // data viewer.
    throw new UnsupportedOperationException("stand-in host: no data viewer");
  }
}
