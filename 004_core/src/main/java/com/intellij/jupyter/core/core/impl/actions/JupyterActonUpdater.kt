/*
 * Registers three enabled-and-visible checks for Jupyter editor actions: a notebook editor in the
 * data context, a file that is not a Jupyter console view, and editing allowed unless the action
 * works read-only.
 */
package com.intellij.jupyter.core.core.impl.actions

import com.intellij.jupyter.core.jupyter.JupyterConsoleUtil
import com.intellij.jupyter.core.jupyter.helper.getNotebookFile
import com.intellij.notebooks.ui.editor.actions.JupyterEditorAction
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.openapi.actionSystem.AnActionEvent

val jupyterActionUpdater = JupyterActonUpdater {
  addEnabledAndVisibleProvider { _, event ->
    NotebookDataContext.getNotebookEditor(event.dataContext) != null
  }
  addEnabledAndVisibleProvider { _, event ->
    val backedNotebookVirtualFile = event.getNotebookFile()
    val virtualFile = backedNotebookVirtualFile?.file
    // With no notebook file or no backing file, the elvis yields true, so only console views fail
    // this check.
    virtualFile?.let { !JupyterConsoleUtil.isJupyterConsoleView(it) } ?: true
  }

  addEnabledAndVisibleProvider { action: JupyterEditorAction, event ->
    // check is editor read mode
    action.availableInReadOnly || isEditingAllowed(event)
  }
}

/**
 * A missing notebook editor counts as editable; only an editor whose isViewer is true blocks
 * editing.
 */
private fun isEditingAllowed(event: AnActionEvent): Boolean = !(NotebookDataContext.getNotebookEditor(event.dataContext)?.isViewer ?: false)
