package com.intellij.jupyter.core.core.impl.actions.mode

import com.intellij.jupyter.core.core.impl.actions.mode.actions.JupyterTurnEditModeOnAction
import com.intellij.openapi.editor.actionSystem.EditorActionHandler

/**
 * Handles «enter» key if CommandMode is on.
 */
internal class JupyterEditorEnterKeyHandler(originalHandler: EditorActionHandler?) : JupyterModeEditorActionHandler(
  originalHandler,
  JupyterTurnEditModeOnAction::class.java,
  true,
)
