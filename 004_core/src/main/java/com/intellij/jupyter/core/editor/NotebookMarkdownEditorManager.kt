/*
 * Ties markdown handling to one notebook editor. install creates the manager and registers it
 * under the editor's disposable. The manager's init adds two subscriptions: one to the notebook's
 * cell execution events and one as a markdown caret listener. Both use the manager as their parent
 * disposable, so closing the editor removes them. When a cell's execution stops, the handler moves
 * to the EDT and marks the cell's inlay as rendered. This happens only if the cell still resolves
 * and is markdown.
 */
package com.intellij.jupyter.core.editor

import com.intellij.jupyter.core.jupyter.actions.CellExecutionListener
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionStatus
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchEdt
import com.intellij.jupyter.core.jupyter.helper.getNotebookFileOrNull
import com.intellij.jupyter.core.jupyter.helper.setMarkdownRendered
import com.intellij.notebooks.jupyter.core.jupyter.CellType
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.Disposer
import java.time.ZonedDateTime

/**
 * Installs the markdown caret listener on a notebook editor and marks markdown cells as rendered once their execution stops.
 */
class NotebookMarkdownEditorManager private constructor(private val editor: EditorImpl) : CellExecutionListener, Disposable.Default {
  init {
    // If the editor has no notebook file, the safe-call chain skips this subscription, and only
    // the caret listener is added.
    editor.getNotebookFileOrNull()?.notebook?.listeners?.cellExecutionListeners?.addListener(this, this)
    editor.caretModel.addCaretListener(JupyterMarkdownCaretListener(editor), this)
  }

  override fun executionStopped(
    cellPointer: NotebookIntervalPointer,
    jupyterStatus: JupyterExecutionStatus,
    endTime: ZonedDateTime
  ) {
    launchEdt {
      // The pointer may not resolve by the time this runs, for example if the cell was removed,
      // and then nothing happens.
      val cellInterval = cellPointer.get() ?: return@launchEdt
      if (cellInterval.type != CellType.MARKDOWN) return@launchEdt
      // Null when the editor has no inlay manager or the cell has no controller, and in both cases
      // the cell is left unchanged.
      val cellInlayController = NotebookCellInlayManager.get(editor)?.getCell(cellPointer) ?: return@launchEdt
      cellInlayController.setMarkdownRendered(true)
    }
  }

  companion object {
    fun install(editor: EditorImpl) {
      val editorManager = NotebookMarkdownEditorManager(editor)
      Disposer.register(editor.disposable, editorManager)
    }
  }
}
