/*
 * Base for editor key handlers that either run a Jupyter-specific action or delegate to the
 * handler they wrap. Subclasses narrow isJupyterHandlerEnabled and implement performAction.
 * performAction always receives a non-null context.
 */
package com.intellij.jupyter.core.core.impl.actions.mode.key.handlers

import com.intellij.ide.DataManager
import com.intellij.jupyter.core.jupyter.helper.isJupyter
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorActionHandler
import com.intellij.psi.impl.source.tree.injected.InjectedLanguageEditorUtil

internal abstract class JupyterModeEditorActionHandler(
  private val originalHandler: EditorActionHandler?,
  private val overridesOriginal: Boolean = false
) : EditorActionHandler() {
  final override fun isEnabledForCaret(editor: Editor, caret: Caret, dataContext: DataContext?): Boolean {
    // Enabled if either side is enabled; a null original handler counts as disabled.
    return isJupyterHandlerEnabled(editor, dataContext) || originalHandler?.isEnabled(editor, caret, dataContext) ?: false
  }

  protected open fun isJupyterHandlerEnabled(editor: Editor, dataContext: DataContext?): Boolean {
    // Maps an injected-language editor to its host editor, so the check still holds inside
    // injected fragments.
    return InjectedLanguageEditorUtil.getTopLevelEditor(editor).isJupyter
  }

  protected abstract fun performAction(dataContext: DataContext)

  final override fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext?) {
    // The Jupyter action wins only if the original is not enabled, or overridesOriginal is set,
    // and the Jupyter check passes. For example, with overridesOriginal false and an enabled
    // original, the original runs even when the Jupyter check passes.
    val shouldExecuteJupyter = (overridesOriginal || originalHandler?.isEnabled(editor, caret, dataContext) != true)
                               && isJupyterHandlerEnabled(editor, dataContext)

    if (shouldExecuteJupyter) {
      val context = getOrInitContext(dataContext, editor)
      performAction(context)
    }
    else {
      originalHandler?.execute(editor, caret, dataContext)
    }
  }

  // Without a context, fall back to the data provider of the editor component.
  private fun getOrInitContext(dataContext: DataContext?, editor: Editor) = dataContext ?: DataContext {
    DataManager.getDataProvider(editor.contentComponent)?.getData(it)
  }
}
