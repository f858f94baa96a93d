/*
 * Wraps NotebookInsertCellBelowAction in JupyterCommandModeActionWrapper, passing its class rather
 * than an instance.
 */
package com.intellij.jupyter.core.editor.actions.command.mode

import com.intellij.jupyter.core.core.impl.actions.insert.NotebookInsertCellBelowAction

internal class JupyterNotebookInsertCellBelowCommandModeAction : JupyterCommandModeActionWrapper(
  NotebookInsertCellBelowAction::class
)
