/*
 * Offers converting the cell to a code cell as a command-mode-only action.
 */
package com.intellij.jupyter.core.core.impl.actions.mode

import com.intellij.jupyter.core.core.impl.actions.convert.NotebookConvertToCodeCellAction

class JupyterNotebookConvertToCodeCellCommandModeAction : JupyterCommandModeActionWrapper(NotebookConvertToCodeCellAction::class)
