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

  public StructureViewComponent(FileEditor editor, StructureViewModel structureViewModel, Project project, boolean showRootNode) {
    this.treeModel = structureViewModel;
  }

  @Override
  public StructureViewModel getTreeModel() { return treeModel; }

  public void select(Object element, boolean requestFocus) { selected = element; }

  public Object getSelected() { return selected; }

  @Override
  public void dispose() { treeModel.dispose(); }
}
