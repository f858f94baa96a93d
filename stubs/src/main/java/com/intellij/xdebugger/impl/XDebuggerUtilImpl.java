// Stand-in for the host's debugger helpers.
package com.intellij.xdebugger.impl;

import com.intellij.openapi.project.Project;
import com.intellij.pom.Navigatable;
import com.intellij.xdebugger.XSourcePosition;

public final class XDebuggerUtilImpl {
  private XDebuggerUtilImpl() { }

  /** A navigatable to the position; the stand-in host has no editor to navigate in, so it only reports that. */
  public static Navigatable createNavigatable(Project project, XSourcePosition position) {
    return new Navigatable() { };
  }
}
