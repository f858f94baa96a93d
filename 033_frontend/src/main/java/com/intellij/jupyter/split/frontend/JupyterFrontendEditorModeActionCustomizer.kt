/*
 * Picks where selected editor actions run when the editor shows a Jupyter notebook in a split
 * frontend/backend setup. getCustomStrategy first filters the action id against two fixed sets,
 * then resolves the editor's notebook file and checks its file type by name, and only then maps
 * the id to FrontendOnly or BackendWithFrontendUpdate. Any failed check returns null, meaning this
 * customizer offers no strategy for that call.
 */
package com.intellij.jupyter.split.frontend

import com.intellij.jupyter.core.core.impl.actions.run.NotebookRunCellAction
import com.intellij.jupyter.core.core.impl.actions.run.NotebookRunCellSelectBelowAction
import com.intellij.jupyter.core.jupyter.helper.getNotebookFileOrNull
import com.intellij.notebooks.jupyter.core.jupyter.JupyterFileType
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.IdeActions
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileTypes.FileTypeManager
import com.jetbrains.rd.ide.model.ActionCallStrategyKind
import com.jetbrains.rdclient.editorActions.cwm.FrontendEditorActionHandlerStrategyCustomizer

class JupyterFrontendEditorModeActionCustomizer : FrontendEditorActionHandlerStrategyCustomizer {

  /**
   * Caret moves, backspace, enter, escape and the run-and-move actions, which run FrontendOnly;
   * entries are matched as exact id strings, so the literal names must equal the registered action
   * ids.
   */
  private val JUPYTER_FRONTEND_ACTIONS = setOf(
    // arrows
    IdeActions.ACTION_EDITOR_MOVE_CARET_LEFT,
    IdeActions.ACTION_EDITOR_MOVE_CARET_RIGHT,
    IdeActions.ACTION_EDITOR_MOVE_CARET_UP,
    IdeActions.ACTION_EDITOR_MOVE_CARET_DOWN,
    // jupyter actions edit/command modes
    IdeActions.ACTION_EDITOR_BACKSPACE,
    IdeActions.ACTION_EDITOR_ENTER,
    IdeActions.ACTION_EDITOR_ESCAPE,
    NotebookRunCellSelectBelowAction.ID,
    "NotebookRunCellInsertBelowAction",
    "JupyterNotebookRunCellInsertBelowCommandModeAction"
  )

  /**
   * Run-all actions, plus the single-cell run action given by its class's simple name, which get
   * BackendWithFrontendUpdate.
   */
  private val JUPYTER_ACTIONS_WITH_FRONT_UPDATE_BACKEND_INVOKE = setOf(
    "NotebookRunAllAboveAction", "NotebookRunAllAction", "NotebookRunAllBelowAction", NotebookRunCellAction::class.java.simpleName)

  override fun getCustomStrategy(actionId: String,
                                 editor: Editor,
                                 caret: Caret?,
                                 dataContext: DataContext): ActionCallStrategyKind? {
    // The cheap set lookup comes before the file lookup, so unrelated actions never touch the
    // editor's notebook file.
    if (actionId !in JUPYTER_FRONTEND_ACTIONS && actionId !in JUPYTER_ACTIONS_WITH_FRONT_UPDATE_BACKEND_INVOKE) {
      return null
    }
    // Null when the editor has no notebook file; the type is then found from the file name alone,
    // not its content.
    val editedFileName = editor.getNotebookFileOrNull()?.file?.nameSequence ?: return null
    val fileType = FileTypeManager.getInstance().getFileTypeByFileName(editedFileName)
    // If an id were in both sets, FrontendOnly would win because its branch is tested first; the
    // else branch cannot be reached after the earlier filter.
    if (fileType !is JupyterFileType) {
      return null
    }
    // Certain actions must be processed only on frontend
    return when (actionId) {
      in JUPYTER_FRONTEND_ACTIONS -> ActionCallStrategyKind.FrontendOnly
      in JUPYTER_ACTIONS_WITH_FRONT_UPDATE_BACKEND_INVOKE -> ActionCallStrategyKind.BackendWithFrontendUpdate
      else -> null
    }
  }
}
