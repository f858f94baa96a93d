package com.intellij.jupyter.core.core.impl.actions.mode

import com.intellij.jupyter.core.editor.actions.command.mode.JupyterTurnCommandModeOnAction
import com.intellij.jupyter.core.core.impl.actions.mode.key.handlers.JupyterRemoveSecondarySelections
import com.intellij.openapi.editor.actionSystem.EditorActionHandler

/**
 * Handles «esc» key if EditMode is on.
 */
internal class JupyterEscKeyHandler(originalHandler: EditorActionHandler?) : JupyterModeEditorActionHandler(
  JupyterRemoveSecondarySelections(originalHandler),
  JupyterTurnCommandModeOnAction::class.java,
  false,
)
