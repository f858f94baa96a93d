/*
 * Removes one tag from a notebook cell when invoked on a tag label, which supplies both the cell
 * index and the tag text. The update step checks only for a project and an editor. The action
 * silently does nothing if the context component is not a NotebookCellTagLabel.
 */
package com.intellij.jupyter.core.core.impl.actions.tags

import com.intellij.jupyter.core.jupyter.editor.controllers.below.tags.NotebookCellTagLabel
import com.intellij.jupyter.core.jupyter.helper.getContextComponent
import com.intellij.jupyter.core.jupyter.helper.getEditor
import com.intellij.jupyter.core.jupyter.nbformat.metadata.JupyterTag
import com.intellij.jupyter.core.jupyter.nbformat.tags.JupyterTagsService
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.project.DumbAwareAction

internal class NotebookCellRemoveTagAction : DumbAwareAction(), ActionRemoteBehaviorSpecification.Frontend {
  /**
   * Update runs on a background thread and only reads event data.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    e.presentation.isEnabledAndVisible = e.project != null && e.getEditor() != null
  }

  override fun actionPerformed(e: AnActionEvent) {
    val editor = e.getEditor() ?: return
    // Any component other than a tag label ends the action without changes.
    val contextComponent = e.getContextComponent() as? NotebookCellTagLabel ?: return

    contextComponent.getCellIndex().let {
      // The tag service performs the removal in this editor, using a JupyterTag built from the
      // label's text.
      JupyterTagsService.getInstance().removeTagFromCell(editor, it, JupyterTag(contextComponent.tag))
    }
  }
}
