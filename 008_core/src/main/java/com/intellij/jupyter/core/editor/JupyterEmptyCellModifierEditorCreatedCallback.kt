/*
 * When a Jupyter editor is created, attaches one JupyterEmptyCellModifier to its cell lines,
 * skipping this when one is already registered. The listener is removed when the editor's
 * disposable is disposed.
 */
package com.intellij.jupyter.core.editor

import com.intellij.jupyter.core.jupyter.helper.isJupyter
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl

internal class JupyterEmptyCellModifierEditorCreatedCallback : NotebookEditorCreatedCallback {
  override fun editorCreated(editor: Editor) {
    if (!editor.isJupyter) {
      return
    }

    val cellLines = NotebookCellLines.get(editor)
    if (cellLines.intervalListeners.listeners.any { it is JupyterEmptyCellModifier }) {
      return
    }

    val cellModifier = JupyterEmptyCellModifier(editor.document, cellLines)
    cellLines.intervalListeners.addListener(cellModifier, (editor as EditorImpl).disposable)
  }
}
