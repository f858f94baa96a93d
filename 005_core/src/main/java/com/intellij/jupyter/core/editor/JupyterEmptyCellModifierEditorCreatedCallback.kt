/*
 * Attaches one JupyterEmptyCellModifier listener to the cell lines of each Jupyter editor as it is
 * created; other editors are ignored.
 */
package com.intellij.jupyter.core.editor

import com.intellij.jupyter.core.jupyter.helper.isJupyter
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl

internal class JupyterEmptyCellModifierEditorCreatedCallback : NotebookEditorCreatedCallback {

  override fun editorCreated(editor: Editor) {
    if (editor.isJupyter().not()) return

    val cellLines = NotebookCellLines.get(editor)
    // A listener of this type may already be present, so a second one is not added; the editor's
    // disposable removes it when the editor goes away.
    if (cellLines.intervalListeners.listeners.none { it is JupyterEmptyCellModifier }) {
      val modifier = JupyterEmptyCellModifier(editor.document, cellLines)
      cellLines.intervalListeners.addListener(modifier, (editor as EditorImpl).disposable)
    }
  }
}
