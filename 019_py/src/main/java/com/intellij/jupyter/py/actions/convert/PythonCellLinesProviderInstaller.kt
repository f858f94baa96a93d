/*
 * Listens for new editors and hands each one to the notebook cell-lines provider installer as soon
 * as the editor is created.
 */
package com.intellij.jupyter.py.actions.convert

import com.intellij.notebooks.visualization.NotebookCellLinesProvider
import com.intellij.openapi.editor.event.EditorFactoryEvent
import com.intellij.openapi.editor.event.EditorFactoryListener

internal class PythonCellLinesProviderInstaller : EditorFactoryListener {
  override fun editorCreated(event: EditorFactoryEvent) {
    // No file-type check happens here; install receives every created editor.
    NotebookCellLinesProvider.install(event.editor)
  }
}
