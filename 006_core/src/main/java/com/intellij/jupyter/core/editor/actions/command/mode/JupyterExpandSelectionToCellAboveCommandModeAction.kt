/*
 * Command-mode variant of NotebookExpandSelectionToCellAboveAction, enabled only in command mode
 * on Jupyter files.
 */
package com.intellij.jupyter.core.editor.actions.command.mode

import com.intellij.jupyter.core.core.impl.actions.expand.NotebookExpandSelectionToCellAboveAction

class JupyterExpandSelectionToCellAboveCommandModeAction : JupyterCommandModeActionWrapper(NotebookExpandSelectionToCellAboveAction::class) {
}
