/*
 * Exposes the action registered as "NotebookOutputCollapseAllInSelectedCellsAction", looked up
 * when constructed, through JupyterCommandModeActionWrapper.
 */
package com.intellij.jupyter.core.editor.actions.command.mode

import com.intellij.openapi.actionSystem.ActionManager

internal class JupyterNotebookCollapseOutputsCommandModeAction : JupyterCommandModeActionWrapper(
  ActionManager.getInstance().getAction("NotebookOutputCollapseAllInSelectedCellsAction")
)
