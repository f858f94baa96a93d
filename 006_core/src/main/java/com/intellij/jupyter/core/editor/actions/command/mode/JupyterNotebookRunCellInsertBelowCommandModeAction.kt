/*
 * Wraps NotebookRunCellInsertBelowAction in JupyterCommandModeActionWrapper, passing its class
 * rather than an instance.
 */
package com.intellij.jupyter.core.editor.actions.command.mode

import com.intellij.jupyter.core.core.impl.actions.run.NotebookRunCellInsertBelowAction

internal class JupyterNotebookRunCellInsertBelowCommandModeAction : JupyterCommandModeActionWrapper(
  NotebookRunCellInsertBelowAction::class
)
