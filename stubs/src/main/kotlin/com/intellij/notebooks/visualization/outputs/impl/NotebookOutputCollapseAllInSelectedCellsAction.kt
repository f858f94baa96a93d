// Stand-in for the host's action that collapses the outputs of the selected cells; the stand-in host shows no outputs.
package com.intellij.notebooks.visualization.outputs.impl

import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction

open class NotebookOutputCollapseAllInSelectedCellsAction : DumbAwareAction() {
  override fun update(e: AnActionEvent) {
    e.presentation.isEnabled = NotebookDataContext.getNotebookEditor(e.dataContext) != null
  }

  override fun actionPerformed(e: AnActionEvent): Unit = throw UnsupportedOperationException("stand-in host: outputs are not shown")
}
