/*
 * Narrows the actions competing for a shortcut to those implementing JupyterEditorAction. This
 * happens only when the context holds a file editor whose file is open in a notebook editor and
 * passes the per-file extension check. Any failed check returns an empty list, so nothing is
 * promoted.
 */
package com.intellij.jupyter.core.jupyter.actions

import com.intellij.notebooks.ui.editor.actions.JupyterEditorAction
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.openapi.actionSystem.ActionPromoter
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys

/**
 * Promotes [JupyterEditorAction]s in notebook editors, unless disabled via [DISABLE_JUPYTER_EDITOR_ACTION_PROMOTER_KEY]
 * or rejected by the registered [JupyterEditorActionPromoterExtension]s.
 */
internal class JupyterEditorActionPromoter : ActionPromoter {
  override fun promote(actions: List<AnAction>, context: DataContext): List<AnAction> {
    if (context.getData(DISABLE_JUPYTER_EDITOR_ACTION_PROMOTER_KEY) == true) return emptyList()
    val virtualFile = context.getData(PlatformCoreDataKeys.FILE_EDITOR)?.file ?: return emptyList()
    // The notebook editor is never used; only its presence in the context is checked.
    NotebookDataContext.getNotebookEditor(context) ?: return emptyList()

    if (!virtualFile.shouldPromoteJupyterActionsInFile()) {
      return emptyList()
    }

    return actions
    .asSequence()
    .filter { it is JupyterEditorAction }
    .toList()
  }
}
