// Stand-in for the host's notebook editor modes (command or edit) and the editor's current mode.
package com.intellij.notebooks.ui.editor.actions.command.mode

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key
import kotlinx.serialization.Serializable

@Serializable
enum class NotebookEditorMode { EDIT, COMMAND }

private val MODE_KEY = Key.create<NotebookEditorMode>("NotebookEditorMode")

fun Editor.getCurrentMode(): NotebookEditorMode = getUserData(MODE_KEY) ?: NotebookEditorMode.EDIT

@JvmName("currentModeOf")
fun getCurrentMode(editor: Editor): NotebookEditorMode = editor.getCurrentMode()

val Editor.currentMode: NotebookEditorMode
  @JvmName("currentModeProperty") get() = getCurrentMode()

fun Editor.setMode(mode: NotebookEditorMode) {
  putUserData(MODE_KEY, mode)
  com.intellij.openapi.application.ApplicationManager.getApplication().messageBus.syncPublisher(NOTEBOOK_EDITOR_MODE).onModeChange(this, mode)
}

@JvmName("setModeOf")
fun setMode(editor: Editor, mode: NotebookEditorMode) = editor.setMode(mode)
