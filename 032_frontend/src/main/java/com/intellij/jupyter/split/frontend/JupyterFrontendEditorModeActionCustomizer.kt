/*
 * Chooses how notebook editor actions run in a split frontend/backend setup. A fixed list of
 * editing, caret and cell-run action ids is mapped either to frontend-only execution or to backend
 * execution with a frontend update. The mapping applies only when the editor holds a notebook file
 * whose name resolves to the Jupyter file type. Returning null keeps the default strategy.
 */
package com.intellij.jupyter.split.frontend

import com.intellij.jupyter.core.jupyter.helper.notebookFileOrNull
import com.intellij.notebooks.jupyter.core.jupyter.JupyterFileType
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileTypes.FileTypeManager
import com.jetbrains.rd.ide.model.ActionCallStrategyKind
import com.jetbrains.rdclient.editorActions.cwm.FrontendEditorActionHandlerStrategyCustomizer

class JupyterFrontendEditorModeActionCustomizer : FrontendEditorActionHandlerStrategyCustomizer {
  /**
   * Ids that get FrontendOnly once the notebook checks pass.
   */
  private val JUPYTER_FRONTEND_ACTIONS = setOf(
    "EditorBackSpace",
    "EditorEnter",
    "EditorEscape",
    "EditorLeft",
    "EditorRight",
    "EditorDown",
    "EditorUp",
    "NotebookRunCellSelectBelowAction",
    "NotebookRunCellInsertBelowAction",
    "JupyterNotebookRunCellInsertBelowCommandModeAction"
  )

  /**
   * Ids that get BackendWithFrontendUpdate. An id placed in both sets would get FrontendOnly,
   * because the when tests that set first.
   */
  private val JUPYTER_ACTIONS_WITH_FRONT_UPDATE_BACKEND_INVOKE = setOf(
    "NotebookRunAllAboveAction",
    "NotebookRunAllAction",
    "NotebookRunAllBelowAction",
    "NotebookRunCellAction"
  )

  override fun getCustomStrategy(
    actionId: String,
    editor: Editor,
    caret: Caret?,
    dataContext: DataContext
  ): ActionCallStrategyKind? {
    // Checking the id first keeps the notebook and file-type lookups off the path for unrelated
    // actions.
    if (actionId !in JUPYTER_FRONTEND_ACTIONS && actionId !in JUPYTER_ACTIONS_WITH_FRONT_UPDATE_BACKEND_INVOKE) {
      return null
    }

    val nbEditor = editor.notebookFileOrNull ?: return null
    val editedFileName = nbEditor.file?.nameSequence ?: return null
    // The type comes from the file name alone, so a notebook whose name does not map to the
    // Jupyter type falls back to the default strategy.
    val fileType = FileTypeManager.getInstance().getFileTypeByFileName(editedFileName)
    if (fileType !is JupyterFileType) {
      return null
    }

    return when {
      actionId in JUPYTER_FRONTEND_ACTIONS -> ActionCallStrategyKind.FrontendOnly
      actionId in JUPYTER_ACTIONS_WITH_FRONT_UPDATE_BACKEND_INVOKE -> ActionCallStrategyKind.BackendWithFrontendUpdate

      else -> null
    }
  }
}
