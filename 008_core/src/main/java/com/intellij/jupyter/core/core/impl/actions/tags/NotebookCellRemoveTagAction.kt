/*
 * Removes one tag from a notebook cell when invoked from a tag label. The action is shown whenever
 * a project and an editor are present. When run, it reads the cell index and tag text from the
 * clicked NotebookCellTagLabel and passes them to JupyterTagsService.
 */
package com.intellij.jupyter.core.core.impl.actions.tags

import com.intellij.jupyter.core.jupyter.helper.contextComponent
import com.intellij.jupyter.core.jupyter.helper.editor
import com.intellij.jupyter.core.jupyter.nbformat.JupyterTagsService
import com.intellij.jupyter.core.jupyter.nbformat.metadata.JupyterTag
import com.intellij.notebooks.ui.visualization.NotebookCellTagLabel
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.project.DumbAwareAction

class NotebookCellRemoveTagAction : DumbAwareAction(), ActionRemoteBehaviorSpecification.Frontend {
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
  override fun update(e: AnActionEvent) {
    e.presentation.setEnabledAndVisible(e.project != null && e.editor != null)
  }

  override fun actionPerformed(e: AnActionEvent) {
    // Without an editor, or when the context component is not a tag label, nothing is removed.
    val editor = e.editor ?: return
    (e.contextComponent as? NotebookCellTagLabel)?.let { label ->
      JupyterTagsService.getInstance().removeTagFromCell(editor, label.cellIndex, JupyterTag(label.tag))
    }
  }
}
