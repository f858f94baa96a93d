// Stand-in for the host's tree element: a node of a structure tree with its presentation and children.
package com.intellij.ide.util.treeView.smartTree;

import com.intellij.navigation.ItemPresentation;

public interface TreeElement {
  ItemPresentation getPresentation();
  TreeElement[] getChildren();
}
