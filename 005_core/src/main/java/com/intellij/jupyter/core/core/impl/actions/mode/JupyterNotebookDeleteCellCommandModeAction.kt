/*
 * Offers deleting the cell as a command-mode-only action.
 */
package com.intellij.jupyter.core.core.impl.actions.mode

import com.intellij.jupyter.core.core.impl.actions.common.NotebookDeleteCellAction

class JupyterNotebookDeleteCellCommandModeAction : JupyterCommandModeActionWrapper(NotebookDeleteCellAction::class)
