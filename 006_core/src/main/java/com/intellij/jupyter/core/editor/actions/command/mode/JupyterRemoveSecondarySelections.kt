/*
 * Wraps an optional editor handler so that its enablement is passed through unchanged. A missing
 * handler counts as disabled.
 */
package com.intellij.jupyter.core.editor.actions.command.mode

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorActionHandler

/**
 * Removes secondary carets before delegating to the original handler.
 */
internal class JupyterRemoveSecondarySelections(val originalHandler: EditorActionHandler?) : EditorActionHandler() {
  override fun isEnabledForCaret(editor: Editor, caret: Caret, dataContext: DataContext?) =
    originalHandler?.isEnabled(editor, caret, dataContext) ?: false

  override fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext?) {
    // Runs before the null check, so carets are reduced to one even when there is no handler to
    // delegate to.
    editor.caretModel.removeSecondaryCarets()
    originalHandler?.execute(editor, caret, dataContext)
  }
}
