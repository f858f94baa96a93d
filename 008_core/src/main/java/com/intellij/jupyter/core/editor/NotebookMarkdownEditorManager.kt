/*
 * Attaches to a notebook editor so that a markdown cell is marked rendered once it is executed,
 * and adds a JupyterMarkdownCaretListener to the editor's caret model. Both listeners are
 * registered with the manager as their parent, and install registers the manager under the
 * editor's disposable. As a result, everything is detached when the editor is disposed.
 */
package com.intellij.jupyter.core.editor

import com.intellij.jupyter.core.jupyter.actions.CellExecutionListener
import com.intellij.jupyter.core.jupyter.actions.CellRunMode
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchEdt
import com.intellij.jupyter.core.jupyter.helper.notebookFile
import com.intellij.jupyter.core.jupyter.helper.markdownRendered
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.Disposer

/**
 * Handles jupyter editor operations related to markdown cells.
 */
class NotebookMarkdownEditorManager private constructor(private val editor: EditorImpl) : CellExecutionListener, Disposable {

  companion object {
    /**
     * Each call builds a new manager, whose init block subscribes it right away.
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

  override fun dispose() {
  }

  override fun cellExecuted(notebook: JupyterNotebook, cell: NotebookIntervalPointer, cellRunMode: CellRunMode) {
    // The pointer is resolved later on the EDT, and it yields null if the cell no longer exists,
    // in which case nothing happens.
    launchEdt {
      val interval = cell.get() ?: return@launchEdt
      if (interval.type == NotebookCellLines.CellType.MARKDOWN) {
        // Nothing changes if the editor has no inlay manager or no inlay for this cell.
        NotebookCellInlayManager.get(editor)?.getCell(cell)?.markdownRendered = true
      }
    }
  }
}
