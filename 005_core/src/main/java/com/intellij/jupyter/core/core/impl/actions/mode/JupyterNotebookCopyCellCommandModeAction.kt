/*
 * Offers copying the cell as a command-mode-only action.
 */
package com.intellij.jupyter.core.core.impl.actions.mode

import com.intellij.jupyter.core.core.impl.actions.common.NotebookCopyCellAction

class JupyterNotebookCopyCellCommandModeAction : JupyterCommandModeActionWrapper(NotebookCopyCellAction::class)
