// Stand-in for the host's box of components laid out along one axis.
package com.intellij.ui.components;

import javax.swing.Box;

public class JBBox extends Box {
  public JBBox(int axis) { super(axis); }
}
