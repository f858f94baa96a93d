/*
 * Key handler that pairs the original handler with JupyterTurnEditModeOnAction and the flag true,
 * adding no mode check of its own.
 */
package com.intellij.jupyter.core.editor.actions.command.mode

import com.intellij.openapi.editor.actionSystem.EditorActionHandler

private class JupyterEditorEnterKeyHandler(originalHandler: EditorActionHandler?)
  : JupyterModeEditorActionHandler(originalHandler, JupyterTurnEditModeOnAction::class.java, true)
