// Stand-in for the host's listener of notebook editor mode changes and the application topic it is told on.
package com.intellij.notebooks.ui.editor.actions.command.mode

import com.intellij.openapi.editor.Editor
import com.intellij.util.messages.Topic

interface NotebookEditorModeListener {
  fun onModeChange(editor: Editor, mode: NotebookEditorMode)
}

@JvmField
val NOTEBOOK_EDITOR_MODE: Topic<NotebookEditorModeListener> = Topic(NotebookEditorModeListener::class.java)
