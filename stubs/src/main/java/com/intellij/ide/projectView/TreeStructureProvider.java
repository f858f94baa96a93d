// Stand-in for the host's extension that changes the children of project view nodes.
package com.intellij.ide.projectView;

import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.actionSystem.DataSink;
import java.util.Collection;

public interface TreeStructureProvider {
  Collection<AbstractTreeNode<?>> modify(AbstractTreeNode<?> parent, Collection<AbstractTreeNode<?>> children, ViewSettings settings);

  default void uiDataSnapshot(DataSink sink, Collection<? extends AbstractTreeNode<?>> selection) {}
}
