// Stand-in for the host's structure view panel: holds the model and the selected element (no tree is drawn).
package com.intellij.ide.structureView.newStructureView;

import com.intellij.ide.structureView.StructureView;
import com.intellij.ide.structureView.StructureViewModel;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.project.Project;

import javax.swing.JPanel;

public class StructureViewComponent extends JPanel implements StructureView {
  private final StructureViewModel treeModel;
  private Object selected;

  /**
   * Editor, project and showRootNode are ignored; IntelliJ builds and shows a live tree from them.
   */
  public StructureViewComponent(FileEditor editor, StructureViewModel structureViewModel, Project project, boolean showRootNode) {
    this.treeModel = structureViewModel;
  }

  @Override
  public StructureViewModel getTreeModel() { return treeModel; }

  public void select(Object element, boolean requestFocus) { selected = element; }

  public Object getSelected() { return selected; }

  @Override
  public void dispose() { treeModel.dispose(); }

  private com.intellij.ide.dnd.aware.DnDAwareTree tree;

  /** The view's tree, made on first use: a node for the model's root and each element below it, holding the element in a TreeElementWrapper. */
  public javax.swing.JTree getTree() {
    if (tree == null) tree = new com.intellij.ide.dnd.aware.DnDAwareTree(new javax.swing.tree.DefaultTreeModel(node(treeModel.getRoot())));
    return tree;
  }

  private static javax.swing.tree.DefaultMutableTreeNode node(com.intellij.ide.util.treeView.smartTree.TreeElement element) {
    javax.swing.tree.DefaultMutableTreeNode node =
      new javax.swing.tree.DefaultMutableTreeNode(new com.intellij.ide.util.treeView.smartTree.TreeElementWrapper(element));
    for (com.intellij.ide.util.treeView.smartTree.TreeElement child : element.getChildren()) node.add(node(child));
    return node;
  }
}
