/*
 * Wraps NotebookMergeSelectedCellsAction in JupyterCommandModeActionWrapper, passing its class
 * rather than an action instance.
 */
package com.intellij.jupyter.core.editor.actions.command.mode

import com.intellij.jupyter.core.core.impl.actions.merge.NotebookMergeSelectedCellsAction

internal class JupyterNotebookMergeSelectedCellsCommandModeAction : JupyterCommandModeActionWrapper(
  NotebookMergeSelectedCellsAction::class
)
