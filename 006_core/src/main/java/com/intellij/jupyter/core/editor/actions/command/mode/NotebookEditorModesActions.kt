/*
 * Builds what is needed to invoke an action from editor code: the key event the IDE is currently
 * dispatching, and an AnActionEvent for the EDITOR_TAB place. If the caller gives no data context,
 * the event's data context is looked up through the editor's content component.
 */
package com.intellij.jupyter.core.editor.actions.command.mode

import com.intellij.ide.DataManager
import com.intellij.ide.IdeEventQueue
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Editor
import java.awt.event.KeyEvent

/**
 * Falls back to a synthetic KEY_PRESSED event on the content component, with no modifiers and
 * VK_UNDEFINED, when the current event is not a key event.
 */
internal fun keyEventForEditorAction(editor: Editor): KeyEvent =
  IdeEventQueue.getInstance().trueCurrentEvent as? KeyEvent
  ?: KeyEvent(editor.contentComponent, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_UNDEFINED, '\u0000')

internal fun anActionEventForEditorAction(
  action: AnAction,
  dataContext: DataContext?,
  editor: Editor,
  keyEvent: KeyEvent
): AnActionEvent {
  val certainDataContext = dataContext ?: getDataContextByEditor(editor)
  return AnActionEvent.createFromAnAction(action, keyEvent, ActionPlaces.EDITOR_TAB, certainDataContext)
}

/**
 * Each id is resolved when requested; the result is null if the component has no data provider.
 */
private fun getDataContextByEditor(editor: Editor): DataContext = DataContext { id ->
  DataManager.getDataProvider(editor.contentComponent)?.getData(id)
}
