// Stand-in for the host Python debugger's command that loads a variable's children.
package com.jetbrains.python.debugger.pydev;

import com.jetbrains.python.debugger.PyDebugValue;

public final class GetVariableCommand {
  private GetVariableCommand() { }

  /** The tab-joined path from the top-level value down to this one. */
  public static String composeName(PyDebugValue value) {
    StringBuilder sb = new StringBuilder(value.getEvaluationExpression());
    PyDebugValue parent = value.getParent();
    while (parent != null) {
      sb.insert(0, parent.getEvaluationExpression() + "\t");
      parent = parent.getParent();
    }
    return sb.toString();
  }
}
