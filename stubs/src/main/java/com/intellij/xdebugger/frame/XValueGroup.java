// Stand-in for the host's named group of debugger values.
package com.intellij.xdebugger.frame;

public abstract class XValueGroup extends XValueContainer {
  private final String name;

  protected XValueGroup(String name) { this.name = name; }

  public String getName() { return name; }
}
