/*
 * Base for notebook actions that act on the cell selection. One updater per instance turns the
 * action on only when the context's notebook editor supports a cell selection model. The entry
 * point re-checks that updater, resolves the editor, its cell lines and its selection model, and
 * hands all three to the subclass's four-argument method, so subclasses never receive a missing
 * editor or selection.
 */
package com.intellij.jupyter.core.core.impl.actions.select

import com.intellij.jupyter.core.core.impl.actions.JupyterActonUpdater
import com.intellij.jupyter.core.core.impl.actions.getJupyterActionUpdater
import com.intellij.notebooks.ui.editor.actions.JupyterEditorAction
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookCellSelectionModel
import com.intellij.notebooks.visualization.cellSelectionModel
import com.intellij.notebooks.visualization.hasCellSelectionModelSupport
import com.intellij.notebooks.visualization.context.NotebookDataContext.notebookEditor
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.DumbAwareAction

abstract class NotebookCellLinesWithSelectionActionBase : DumbAwareAction(), JupyterEditorAction, ActionRemoteBehaviorSpecification.Frontend {

  /**
   * Built during base-class construction through an open method, so overrides of
   * createActionUpdater must not read state that the subclass initializes itself.
   */
  private val actionUpdater = createActionUpdater()

  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  final override fun update(event: AnActionEvent) {
    actionUpdater.update(this, event)
  }

  protected open fun createActionUpdater(): JupyterActonUpdater {
    return getJupyterActionUpdater().derive {
      addEnabledProvider { action, e ->
        e.dataContext.notebookEditor?.hasCellSelectionModelSupport ?: false
      }
    }
  }

  abstract fun actionPerformed(event: AnActionEvent,
                               editor: EditorImpl,
                               cellLines: NotebookCellLines,
                               cellSelection: NotebookCellSelectionModel)

  final override fun actionPerformed(event: AnActionEvent) {
    // The action can be invoked without a fresh update, so enablement is checked again here; every
    // failed step below returns silently.
    if (!actionUpdater.isEnabled(this, event)) return
    val notebookEditor = event.dataContext.notebookEditor?.takeIf { it.hasCellSelectionModelSupport } ?: return
    val cellLines = NotebookCellLines.get(notebookEditor)
    val selection = notebookEditor.cellSelectionModel ?: return
    actionPerformed(event, notebookEditor, cellLines, selection)
  }
}
