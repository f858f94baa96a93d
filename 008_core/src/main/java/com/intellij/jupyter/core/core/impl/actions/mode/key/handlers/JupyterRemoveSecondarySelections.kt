/*
 * Editor action handler that collapses multi-caret state before delegating to the wrapped handler.
 * With no wrapped handler it is never enabled.
 */
package com.intellij.jupyter.core.core.impl.actions.mode.key.handlers

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorActionHandler

class JupyterRemoveSecondarySelections(val originalHandler: EditorActionHandler?) : EditorActionHandler() {

    override fun isEnabledForCaret(editor: Editor, caret: Caret, dataContext: DataContext?): Boolean {
        return originalHandler?.isEnabled(editor, caret, dataContext) ?: false
    }

    override fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext?) {
        // Carets are cleared first so the wrapped handler sees only the primary caret.
        editor.caretModel.removeSecondaryCarets()
        originalHandler?.let { it.execute(editor, caret, dataContext) }
    }
}
