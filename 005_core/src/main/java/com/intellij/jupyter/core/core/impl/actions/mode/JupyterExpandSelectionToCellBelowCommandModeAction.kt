/*
 * Offers expanding the selection to the cell below as a command-mode-only action.
 */
package com.intellij.jupyter.core.core.impl.actions.mode

import com.intellij.jupyter.core.core.impl.actions.expand.NotebookExpandSelectionToCellBelowAction

class JupyterExpandSelectionToCellBelowCommandModeAction : JupyterCommandModeActionWrapper(NotebookExpandSelectionToCellBelowAction::class)
