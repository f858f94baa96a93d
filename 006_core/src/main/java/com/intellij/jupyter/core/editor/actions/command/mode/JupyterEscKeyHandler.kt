/*
 * Key handler that first wraps the original handler in JupyterRemoveSecondarySelections, then
 * pairs it with JupyterTurnCommandModeOnAction and the flag false.
 */
package com.intellij.jupyter.core.editor.actions.command.mode

import com.intellij.openapi.editor.actionSystem.EditorActionHandler

private class JupyterEscKeyHandler(originalHandler: EditorActionHandler?)
  : JupyterModeEditorActionHandler(
    JupyterRemoveSecondarySelections(originalHandler),
    JupyterTurnCommandModeOnAction::class.java,
    false)
