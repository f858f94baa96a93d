/*
 * Command-mode variant of NotebookExpandSelectionToCellBelowAction, enabled only in command mode
 * on Jupyter files.
 */
package com.intellij.jupyter.core.editor.actions.command.mode

import com.intellij.jupyter.core.core.impl.actions.expand.NotebookExpandSelectionToCellBelowAction

class JupyterExpandSelectionToCellBelowCommandModeAction : JupyterCommandModeActionWrapper(NotebookExpandSelectionToCellBelowAction::class) {
}
