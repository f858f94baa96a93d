/*
 * Builds the root updater for notebook actions. An action shows and is enabled only when a
 * notebook editor is in the event's context and its file is not in notebook viewer mode. The
 * editor must also not be a viewer, unless the action is available in read-only mode.
 */
package com.intellij.jupyter.core.core.impl.actions

import com.intellij.jupyter.core.jupyter.helper.notebookFile
import com.intellij.jupyter.core.jupyter.JupyterConsoleUtil
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.openapi.actionSystem.AnActionEvent

val jupyterActionUpdater: JupyterActonUpdater = JupyterActonUpdater {
  addEnabledAndVisibleProvider { _, e -> NotebookDataContext.getNotebookEditor(e.dataContext) != null }
  // With no notebook file in the event, this check passes.
  addEnabledAndVisibleProvider { _, e -> e.notebookFile?.file?.let { !JupyterConsoleUtil.isNotebookViewerMode(it) } ?: true }
  addEnabledAndVisibleProvider { action, e -> action.availableInReadOnly || e.isEditingAllowed }
}

/**
 * A missing notebook editor counts as editing allowed.
 */
private val AnActionEvent.isEditingAllowed
  get() = !(NotebookDataContext.getNotebookEditor(dataContext)?.isViewer ?: false)
