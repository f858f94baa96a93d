// Stand-in for the host Python debugger's command that sends the user type renderers to the debuggee.
package com.jetbrains.python.debugger.pydev;

import com.jetbrains.python.debugger.PyUserTypeRenderer;
import java.util.List;

public final class SetUserTypeRenderersCommand {
  private SetUserTypeRenderersCommand() { }

  /** One renderer a line: the type and the expression that renders its value, tab-separated. */
  public static String createMessage(List<PyUserTypeRenderer> renderers) {
    StringBuilder sb = new StringBuilder();
    for (PyUserTypeRenderer r : renderers) {
      if (sb.length() > 0) sb.append('\n');
      sb.append(r.getToType()).append('\t').append(r.getValueExpression());
    }
    return sb.toString();
  }
}
