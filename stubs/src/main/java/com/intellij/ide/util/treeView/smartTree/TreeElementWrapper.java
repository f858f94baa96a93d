// Stand-in for the host's tree node that wraps a structure view element.
package com.intellij.ide.util.treeView.smartTree;

public class TreeElementWrapper {
  private final TreeElement value;

  public TreeElementWrapper(TreeElement value) { this.value = value; }

  public TreeElement getValue() { return value; }
}
