/*
 * Attaches markdown-related behaviour to one notebook editor. It adds a caret listener, and a cell
 * execution listener that marks an executed markdown cell as rendered. The manager is disposed
 * with the editor, and both listeners are disposed with the manager, so everything is detached
 * when the editor closes.
 */
package com.intellij.jupyter.core.editor

import com.intellij.jupyter.core.jupyter.helper.notebookFile
import com.intellij.jupyter.core.jupyter.actions.CellExecutionListener
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchEdt
import com.intellij.jupyter.core.jupyter.helper.markdownRendered
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.Disposer

class NotebookMarkdownEditorManager private constructor(internal val editor: EditorImpl) : CellExecutionListener, Disposable {
  companion object {
    /**
     * Keeps no reference to the manager, because the Disposer registration alone ties its lifetime
     * to the editor.
     */
    fun install(editor: EditorImpl) {
      val manager = NotebookMarkdownEditorManager(editor)
      Disposer.register(editor.disposable, manager)
    }
  }

  init {
    editor.notebookFile.notebook.listeners.cellExecutionListeners.addListener(this, this)

    editor.caretModel.addCaretListener(JupyterMarkdownCaretListener(editor), this)
  }


  override fun dispose() {}

  override fun cellExecuted(notebook: JupyterNotebook, cell: NotebookIntervalPointer) {
    // The UI update is moved to the EDT, and the pointer is resolved there, when the task actually
    // runs.
    launchEdt {
      // A null result means the cell no longer exists by the time this runs, so nothing is
      // changed.
      val interval = cell.get() ?: return@launchEdt
      if (interval.type == NotebookCellLines.CellType.MARKDOWN) {
        // Without an inlay manager or an editor cell for this pointer there is nothing to mark,
        // and the flag stays unchanged.
        val manager = NotebookCellInlayManager.get(editor) ?: return@launchEdt
        val editorCell = manager.getCell(cell) ?: return@launchEdt
        editorCell.markdownRendered = true
      }
    }
  }
}
