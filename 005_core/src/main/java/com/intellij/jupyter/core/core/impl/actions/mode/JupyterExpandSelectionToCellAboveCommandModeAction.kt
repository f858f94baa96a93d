/*
 * Offers expanding the selection to the cell above as a command-mode-only action.
 */
package com.intellij.jupyter.core.core.impl.actions.mode

import com.intellij.jupyter.core.core.impl.actions.expand.NotebookExpandSelectionToCellAboveAction

class JupyterExpandSelectionToCellAboveCommandModeAction : JupyterCommandModeActionWrapper(NotebookExpandSelectionToCellAboveAction::class)
