/*
 * Structure view component tied to JupyterStructureViewModel, so callers can find the tree
 * elements built for a notebook cell interval.
 */
package com.intellij.jupyter.core.jupyter.structure

import com.intellij.ide.structureView.newStructureView.StructureViewComponent
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project

class JupyterStructureViewComponent(fileEditor: FileEditor?, treeModel: JupyterStructureViewModel, project: Project) :
  StructureViewComponent(fileEditor, treeModel, project, false) {

  /**
   * The cast holds because the constructor accepts only a JupyterStructureViewModel.
   */
  override fun getTreeModel(): JupyterStructureViewModel = super.getTreeModel() as JupyterStructureViewModel


  fun getElementsByInterval(interval: NotebookCellLines.Interval) = treeModel.getComponentsByInterval(interval)

}
