/*
 * Provides the base for key handlers that send a key to a registered Jupyter editor action, and
 * otherwise fall back to a wrapped original handler. The action is looked up by its class's simple
 * name, then updated with a freshly built event to test whether it is enabled. If it wins, it is
 * performed with an event built the same way. Enablement is the union of both handlers, and
 * overridesOriginal decides which one runs when both are enabled.
 */
package com.intellij.jupyter.core.core.impl.actions.mode

import com.intellij.ide.DataManager
import com.intellij.ide.IdeEventQueue
import com.intellij.injected.editor.EditorWindow
import com.intellij.jupyter.core.jupyter.helper.isJupyter
import com.intellij.notebooks.ui.editor.actions.JupyterEditorAction
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorActionHandler
import java.awt.event.KeyEvent

/**
 * originalHandler may be null, in which case only the Jupyter action can ever run.
 */
internal abstract class JupyterModeEditorActionHandler(
  private val originalHandler: EditorActionHandler?,
  private val actionClass: Class<out JupyterEditorAction>,
  private val overridesOriginal: Boolean,
) : EditorActionHandler(), ActionRemoteBehaviorSpecification.Frontend {
  final override fun isEnabledForCaret(editor: Editor, caret: Caret, dataContext: DataContext?): Boolean {
    // Reports enabled if either side is enabled, so a key handled only by the original handler
    // still reaches doExecute.
    return isJupyterEditorActionEnabled(editor, dataContext) || originalHandler?.isEnabled(editor, caret, dataContext) == true
  }

  protected open fun isJupyterEditorActionEnabled(editor: Editor, dataContext: DataContext?): Boolean {
    // injected editors are checked through their host editor
    val fileEditor = if (editor is EditorWindow) editor.delegate else editor
    // An editor that is not a Jupyter editor never enables the action.
    if (fileEditor.isJupyter) {
      // Fails with a null-pointer error unless the action is registered under its class's simple
      // name.
      val action = ActionManager.getInstance().getAction(actionClass.simpleName)!!
      val event = action.anActionEventForEditorAction(dataContext, fileEditor, fileEditor.keyEventForEditorAction())
      // Runs the action's update synchronously on the calling thread, only to read the resulting
      // enabled state.
      action.update(event)
      if (event.presentation.isEnabled) return true
    }
    return false
  }

  final override fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext?) {
    // With overridesOriginal false (Esc) and the original handler enabled, the original runs. With
    // true (arrows, Enter), the Jupyter action is tried first.
    val shouldDoJupyterAction = overridesOriginal || originalHandler?.isEnabled(editor, caret, dataContext) != true
    if (shouldDoJupyterAction && isJupyterEditorActionEnabled(editor, dataContext)) {
      val action = ActionManager.getInstance().getAction(actionClass.simpleName)!!
      // Unlike the check, this builds the event from the editor as given, not from its host.
      action.actionPerformed(action.anActionEventForEditorAction(dataContext, editor, editor.keyEventForEditorAction()))
    }
    else {
      // With a null original handler, the key does nothing.
      originalHandler?.execute(editor, caret, dataContext)
    }
  }

  private fun Editor.keyEventForEditorAction(): KeyEvent {
    // Reuses the real current event when it is a key event. Otherwise it builds an empty
    // KEY_PRESSED event on the content component, with zero time, modifiers and key code.
    return IdeEventQueue.getInstance().trueCurrentEvent as? KeyEvent
           ?: KeyEvent(contentComponent, KeyEvent.KEY_PRESSED, 0L, 0, 0, '\u0000')
  }

  private fun AnAction.anActionEventForEditorAction(dataContext: DataContext?, editor: Editor, keyEvent: KeyEvent): AnActionEvent {
    // Without a data context, each data key is resolved on demand through the content component's
    // provider. If no provider is found, every key yields null.
    val context = dataContext ?: DataContext { DataManager.getDataProvider(editor.contentComponent)?.getData(it) }
    return AnActionEvent.createFromAnAction(this, keyEvent, ActionPlaces.EDITOR_TAB, context)
  }
}
