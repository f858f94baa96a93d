/*
 * Wraps NotebookSelectCellBelowAction in JupyterCommandModeActionWrapper, passing its class rather
 * than an instance.
 */
package com.intellij.jupyter.core.editor.actions.command.mode

import com.intellij.jupyter.core.core.impl.actions.select.NotebookSelectCellBelowAction

internal class JupyterSelectCellBelowCommandModeAction : JupyterCommandModeActionWrapper(
  NotebookSelectCellBelowAction::class
)
