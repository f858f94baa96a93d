/*
 * Gathers the project, the selected cell index and the notebook file from an action's data
 * context. It returns null when the notebook or the editor's project is missing, or when a cell is
 * selected and the debugger warning is shown.
 */
package com.intellij.jupyter.core.jupyter.actions

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.actions.utils.JupyterDebugger
import com.intellij.jupyter.core.jupyter.helper.getEditor
import com.intellij.jupyter.core.jupyter.helper.getJupyterNotebookFile
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project

internal fun getJupyterExecutionData(dataContext: DataContext): JupyterExecutionData? {
  val notebook: BackedNotebookVirtualFile = dataContext.getJupyterNotebookFile() ?: return null
  val cellIndex: Int? = NotebookDataContext.getSelectedCellInterval(dataContext)?.ordinal
  val project: Project = dataContext.getEditor()?.project ?: return null
  // With no selected cell, the debugger check is skipped and a null index is passed on.
  if (cellIndex != null) {
    if (JupyterDebugger.showWarningIfUnderDebugger(project, notebook)) {
      return null
    }
  }
  return JupyterExecutionData(project, cellIndex, notebook)
}
