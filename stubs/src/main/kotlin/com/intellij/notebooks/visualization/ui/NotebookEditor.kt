// Stand-in for the host's notebook state of an editor: its position keeper and diff mode, one per editor.
package com.intellij.notebooks.visualization.ui

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.observable.properties.AtomicBooleanProperty
import com.intellij.openapi.util.Key

class NotebookEditor(val editor: Editor) {
  val editorPositionKeeper: NotebookEditorPositionKeeper = NotebookEditorPositionKeeper(editor)
  val singleFileDiffMode: AtomicBooleanProperty = AtomicBooleanProperty(false)

  companion object {
    internal val KEY = Key.create<NotebookEditor>("NotebookEditor")
  }
}

fun Editor.getNotebookEditor(): NotebookEditor =
  getUserData(NotebookEditor.KEY) ?: NotebookEditor(this).also { putUserData(NotebookEditor.KEY, it) }

@JvmName("getNotebookEditorOf")
fun getNotebookEditor(editor: Editor): NotebookEditor = editor.getNotebookEditor()
