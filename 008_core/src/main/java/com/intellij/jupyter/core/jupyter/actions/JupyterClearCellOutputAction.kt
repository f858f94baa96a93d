/*
 * Clears the outputs of one cell in a backed notebook file. From a context menu the hovered cell
 * is used; otherwise the selection is used only when it is exactly one interval. The interval is
 * wrapped in a pointer from the editor's factory before being passed to
 * JupyterCellOutputUtils.clearOutput.
 */
package com.intellij.jupyter.core.jupyter.actions

import com.intellij.jupyter.core.core.impl.actions.NotebookEditorActionBase
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterCellOutputUtils
import com.intellij.jupyter.core.jupyter.helper.JupyterHelper
import com.intellij.jupyter.core.jupyter.helper.getJupyterEditor
import com.intellij.notebooks.visualization.NotebookIntervalPointerFactory
import com.intellij.openapi.actionSystem.AnActionEvent

internal class JupyterClearCellOutputAction private constructor() : NotebookEditorActionBase() {
  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val editor = e.dataContext.getJupyterEditor() ?: return
    val jupyterFile = editor.virtualFile?.let { BackedNotebookVirtualFile.takeIfBacked(it) } ?: return
    // With two or more selected intervals singleOrNull yields null and nothing is cleared.
    val interval = (if (e.isFromContextMenu) JupyterHelper.getHoveredInterval(e.dataContext) else JupyterHelper.getSelectedIntervals(e.dataContext)?.singleOrNull()) ?: return
    val intervalPointer = NotebookIntervalPointerFactory.get(editor).create(interval)
    JupyterCellOutputUtils.clearOutput(project, jupyterFile, false, intervalPointer)
  }
}
