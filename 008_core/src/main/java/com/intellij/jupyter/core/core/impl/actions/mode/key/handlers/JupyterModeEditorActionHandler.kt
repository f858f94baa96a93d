/*
 * Base for editor action handlers that send a keystroke either to a notebook-specific
 * performAction or to the handler it wraps. Enablement combines both sides. The overridesOriginal
 * flag decides which side wins when both could act in a notebook editor. Subclasses implement
 * performAction and may narrow isJupyterHandlerEnabled.
 */
package com.intellij.jupyter.core.core.impl.actions.mode.key.handlers

import com.intellij.ide.DataManager
import com.intellij.injected.editor.EditorWindow
import com.intellij.jupyter.core.jupyter.helper.isJupyter
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorActionHandler

abstract class JupyterModeEditorActionHandler(private val originalHandler: EditorActionHandler?,
                                              private val overridesOriginal: Boolean) : EditorActionHandler() {

    abstract fun performAction(dataContext: DataContext)

    /**
     * Enabled when either side could act, so the key stays live in notebooks even if the wrapped
     * handler has nothing to do there.
     */
    final override fun isEnabledForCaret(editor: Editor, caret: Caret, dataContext: DataContext?): Boolean {
        if (isJupyterHandlerEnabled(editor, dataContext)) {
            return true
        }
        if (originalHandler != null && originalHandler.isEnabled(editor, caret, dataContext)) {
            return true
        }
        return false
    }

    final override fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext?) {
        // With overridesOriginal false the wrapped handler keeps priority, and the notebook action
        // runs only when there is no wrapped handler or it is disabled for this caret. Example:
        // original enabled and overridesOriginal false means the original executes, even in a
        // notebook.
        val nextExecutable = if (overridesOriginal) {
            true
        } else {
            if (originalHandler == null) true else originalHandler.isEnabled(editor, caret, dataContext).not()
        }

        if (nextExecutable && isJupyterHandlerEnabled(editor, dataContext)) {
            performAction(getOrInitContext(dataContext, editor))
        } else {
            originalHandler?.let { it.execute(editor, caret, dataContext) }
        }
    }

    /**
     * Injected fragments are checked through their host editor, so code injected into a notebook
     * cell still counts as a notebook editor.
     */
    protected open fun isJupyterHandlerEnabled(editor: Editor, dataContext: DataContext?): Boolean {
        return ((editor as? EditorWindow)?.delegate ?: editor).isJupyter
    }

    // Without a given context, data is resolved through the editor component's data provider.
    private fun getOrInitContext(dataContext: DataContext?, editor: Editor) =
        dataContext
            ?: DataContext {
                val context = DataManager.getDataProvider(editor.contentComponent)
                context?.getData(it)
            }
}
