// Stand-in for the host's tree node: a value in a project tree, with a parent and children.
package com.intellij.ide.util.treeView;

import com.intellij.ide.projectView.NodeSortOrder;
import com.intellij.ide.projectView.NodeSortSettings;
import com.intellij.pom.Navigatable;
import com.intellij.openapi.project.Project;
import java.util.Collection;

/**
 * Equality here is identity; the host's node equals another node of the same class whose value is
 * equal.
 */
public abstract class AbstractTreeNode<T> extends PresentableNodeDescriptor<AbstractTreeNode<T>> implements Navigatable {
  private AbstractTreeNode<?> myParent;
  private T myValue;

  protected AbstractTreeNode(Project project, T value) {
    super(project, null);
    myValue = value;
  }

  public abstract Collection<? extends AbstractTreeNode<?>> getChildren();

  public final T getValue() { return myValue; }
  public final void setValue(T value) { myValue = value; }
  public AbstractTreeNode<?> getParent() { return myParent; }
  public void setParent(AbstractTreeNode<?> parent) { myParent = parent; }
  @Override public AbstractTreeNode<T> getElement() { return this; }
  public boolean isAlwaysLeaf() { return false; }
  public boolean expandOnDoubleClick() { return true; }
  public NodeSortOrder getSortOrder(NodeSortSettings settings) { return NodeSortOrder.UNSPECIFIED; }
  public Comparable<?> getTypeSortKey() { return null; }
  public String getName() { return myValue == null ? null : myValue.toString(); }
}
