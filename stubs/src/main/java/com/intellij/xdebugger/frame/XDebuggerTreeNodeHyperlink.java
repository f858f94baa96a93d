// Stand-in for the host's hyperlink shown in a debugger tree node.
package com.intellij.xdebugger.frame;

public abstract class XDebuggerTreeNodeHyperlink {
  private final String linkText;

  protected XDebuggerTreeNodeHyperlink(String linkText) { this.linkText = linkText; }

  public String getLinkText() { return linkText; }
}
