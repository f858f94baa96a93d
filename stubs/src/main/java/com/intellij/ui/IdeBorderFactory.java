// Stand-in for the host's border factory.
package com.intellij.ui;

public final class IdeBorderFactory {
  private IdeBorderFactory() { }

  public static SideBorder createBorder(int borders) { return new SideBorder(JBColor.border(), borders); }
}
