/*
 * Offers collapsing outputs in the selected cells as a command-mode-only action, looked up by its
 * explicit id.
 */
package com.intellij.jupyter.core.core.impl.actions.mode

import com.intellij.openapi.actionSystem.ActionManager

internal class JupyterNotebookCollapseOutputsCommandModeAction : JupyterCommandModeActionWrapper(
  ActionManager.getInstance().getAction("NotebookOutputCollapseAllInSelectedCellsAction")
)
