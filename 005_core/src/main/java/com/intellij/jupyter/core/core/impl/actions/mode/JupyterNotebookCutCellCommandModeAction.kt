/*
 * Offers cutting the cell as a command-mode-only action.
 */
package com.intellij.jupyter.core.core.impl.actions.mode

import com.intellij.jupyter.core.core.impl.actions.common.NotebookCutCellAction

class JupyterNotebookCutCellCommandModeAction : JupyterCommandModeActionWrapper(NotebookCutCellAction::class)
