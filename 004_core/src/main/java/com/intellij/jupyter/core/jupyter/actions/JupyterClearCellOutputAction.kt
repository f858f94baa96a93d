/*
 * Clears the output of exactly one cell. From a context menu it is the hovered cell; otherwise it
 * is the only selected cell.
 */
package com.intellij.jupyter.core.jupyter.actions

import com.intellij.jupyter.core.core.impl.actions.NotebookEditorActionBase
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterCellOutputUtils
import com.intellij.jupyter.core.jupyter.helper.getJupyterEditor
import com.intellij.jupyter.core.jupyter.helper.getNotebookFileOrNull
import com.intellij.jupyter.core.jupyter.helper.JupyterHelper
import com.intellij.notebooks.visualization.NotebookIntervalPointerFactory
import com.intellij.openapi.actionSystem.AnActionEvent

class JupyterClearCellOutputAction private constructor() : NotebookEditorActionBase() {
  override fun actionPerformed(e: AnActionEvent) {
    val editor = e.dataContext.getJupyterEditor() ?: return
    val file = editor.getNotebookFileOrNull() ?: return
    // When several cells are selected, singleOrNull returns null and the action does nothing. A
    // missing hovered cell also means nothing is cleared.
    val interval = when {
      e.isFromContextMenu -> JupyterHelper.getHoveredInterval(e.dataContext)
      else -> JupyterHelper.getSelectedIntervals(e.dataContext)?.singleOrNull()
    } ?: return
    // The interval is wrapped in a pointer from the editor's factory because clearOutput takes a
    // pointer, not a raw interval.
    val factory = NotebookIntervalPointerFactory.get(editor)
    val pointer = factory.create(interval)
    JupyterCellOutputUtils.clearOutput(file, pointer)
  }
}
