/*
 * Base for notebook actions that act on the editor's cell lines together with its cell selection
 * model. The final update and actionPerformed both delegate to one updater, created at
 * construction through an overridable factory. On invocation the base re-checks enablement and
 * resolves the notebook editor, its NotebookCellLines and its selection model. Only when all three
 * are available does it call the abstract four-argument overload, so subclasses never receive a
 * null editor or selection.
 */
package com.intellij.jupyter.core.core.impl.actions.select

import com.intellij.jupyter.core.core.impl.actions.JupyterActonUpdater
import com.intellij.jupyter.core.core.impl.actions.jupyterActionUpdater
import com.intellij.notebooks.ui.editor.actions.JupyterEditorAction
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookCellSelectionModel
import com.intellij.notebooks.visualization.cellSelectionModel
import com.intellij.notebooks.visualization.hasCellSelectionModelSupport
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.DumbAwareAction

abstract class NotebookCellLinesWithSelectionActionBase : DumbAwareAction(), JupyterEditorAction, ActionRemoteBehaviorSpecification.Frontend {

  /**
   * The update runs on a background thread, so enabled providers must read only the data context
   * and editor state.
   */
  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  /**
   * This is initialised during base construction through an open function, so an override runs
   * before the subclass's own properties are set and must not read them.
   */
  private val actionUpdater: JupyterActonUpdater = createActionUpdater()

  final override fun update(e: AnActionEvent) {
    actionUpdater.update(action = this, e)
  }

  /**
   * By default the action is enabled only when the data context yields a notebook editor that
   * supports the cell selection model; overrides replace this check.
   */
  protected open fun createActionUpdater(): JupyterActonUpdater = jupyterActionUpdater.derive {
    addEnabledProvider { action, event ->
      val editor = NotebookDataContext.getNotebookEditor(event.dataContext)
      editor != null && editor.hasCellSelectionModelSupport
    }
  }


  /**
   * Called only after enablement, editor, selection support and selection model have all been
   * confirmed for this event.
   */
  abstract fun actionPerformed(
    e: AnActionEvent,
    editor: EditorImpl,
    cellLines: NotebookCellLines,
    cellSelection: NotebookCellSelectionModel
  )

  final override fun actionPerformed(e: AnActionEvent) {
    // Enablement is checked again here because the action can be invoked without a preceding
    // update.
    if (!actionUpdater.isEnabled(this, e)) {
      return
    }
    val dataContext = e.dataContext
    val editor = NotebookDataContext.getNotebookEditor(dataContext) ?: return
    if (!editor.hasCellSelectionModelSupport) return
    val cellLines = NotebookCellLines.get(editor)
    // A null selection model makes the action do nothing rather than fail.
    val cellSelection = editor.cellSelectionModel ?: return
    actionPerformed(e, editor, cellLines, cellSelection)
  }
}
