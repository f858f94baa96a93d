/*
 * Decides on each call whether a Jupyter editor action or the wrapped original editor handler
 * runs. The Jupyter action is found in ActionManager under the simple name of actionClass. It is
 * enabled only when the host editor is a Jupyter one and the action's update reports it enabled.
 * The overall handler is enabled if either side is. On execution, overridesOriginal gives the
 * Jupyter action precedence; otherwise it is only a fallback for when the original handler is
 * disabled.
 */
package com.intellij.jupyter.core.editor.actions.command.mode

import com.intellij.injected.editor.EditorWindow
import com.intellij.jupyter.core.jupyter.helper.isJupyter
import com.intellij.notebooks.ui.editor.actions.JupyterEditorAction
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorActionHandler

/**
 * originalHandler may be null, in which case only the Jupyter action can enable or run anything.
 */
abstract class JupyterModeEditorActionHandler(private val originalHandler: EditorActionHandler?,
                                              private val actionClass: Class<out JupyterEditorAction>,
                                              private val overridesOriginal: Boolean) : EditorActionHandler(),
                                                                                        ActionRemoteBehaviorSpecification.Frontend {
  /**
   * Final, so subclasses can change only the Jupyter half of this either-or check.
   */
  final override fun isEnabledForCaret(editor: Editor, caret: Caret, dataContext: DataContext?): Boolean {
    return isJupyterEditorActionEnabled(editor, dataContext) || originalHandler?.isEnabled(editor, caret, dataContext) == true
  }

  protected open fun isJupyterEditorActionEnabled(editor: Editor, dataContext: DataContext?): Boolean {
    // Injected editors are resolved to their host editor.
    val ownerEditor = if (editor is EditorWindow) {
      editor.delegate
    }
    else {
      editor
    }

    if (ownerEditor.isJupyter) {
      // The action id must equal the class's simple name, or the non-null assertion throws.
      val action = ActionManager.getInstance().getAction(actionClass.simpleName)!!
      val event = anActionEventForEditorAction(action, dataContext, ownerEditor, keyEventForEditorAction(ownerEditor))
      action.update(event)
      return event.presentation.isEnabled
    }
    return false
  }

  /**
   * Example: with overridesOriginal false, and both the original handler and the Jupyter action
   * enabled, the original handler runs.
   */
  final override fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext?) {
    val executeJupyterAction = when {
      overridesOriginal -> {
        // If we need to override behaviour, we must check that our action is enabled.
        isJupyterEditorActionEnabled(editor, dataContext)
      }
      originalHandler?.isEnabled(editor, caret, dataContext) == true -> {
        // We can execute original behaviour now, so we do not need Jupyter action
        false
      }
      else -> {
        // We can perform Jupyter action.
        isJupyterEditorActionEnabled(editor, dataContext)
      }
    }

    if (executeJupyterAction) {
      val action = ActionManager.getInstance().getAction(actionClass.simpleName)!!
      action.actionPerformed(anActionEventForEditorAction(action, dataContext, editor, keyEventForEditorAction(editor)))
    }
    else {
      // Also reached when overridesOriginal is set but the Jupyter action is disabled, so the
      // original handler then runs without its own enablement check.
      originalHandler?.execute(editor, caret, dataContext)
    }
  }
}
