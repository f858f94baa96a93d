package com.intellij.jupyter.core.jupyter.trust

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.actions.CellExecutionListener
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionStatus
import com.intellij.jupyter.core.jupyter.helper.notebookFileOrNull
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.notebooks.visualization.NotebookIntervalPointerFactory
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key

import java.time.ZonedDateTime

/**
 * Manages trust state for a Jupyter notebook within the editor.
 *
 * This class determines whether the outputs of cells within the current notebook are trusted based on
 * a hierarchy of conditions:
 * 1. The entire notebook may be marked as trusted, which overrides any other settings.
 * 2. Individual cells may be marked as trusted.
 * 3. Outputs may be registered in a global trust manager cache.
 * 4. If no trust information is available, outputs are considered trusted by default.
 *
 * Trust state propagates downward: if a notebook is trusted, all cells are trusted; if a cell is trusted, its outputs are considered safe.
 */
class JupyterNotebookTrustManager(val editor: Editor, val project: Project): Disposable.Default {

  val cellLines: NotebookCellLines get() = NotebookCellLines.get(editor)

  private fun getNotebookFile(): BackedNotebookVirtualFile? = editor.notebookFileOrNull

  fun getNotebook(): JupyterNotebook? = getNotebookFile()?.notebook

  fun isNotebookTrusted(): Boolean {
    if (getNotebookFile()?.file?.getUserData(POINTER_IS_TRUSTED) == true) return true

    val result = NotebookCellLines.get(editor).intervals.all {
      // This `return` leaves isNotebookTrusted itself. It answers true at the first interval with
      // no pointer and skips the cache write below.
      val pointer = NotebookIntervalPointerFactory.get(editor).getForOrdinalIfExists(it.ordinal) ?: return true

      isOutputTrusted(pointer)
    }

    // A false result is stored as well, but only a stored true short-circuits, so an untrusted
    // notebook is recomputed on every call.
    getNotebookFile()?.file?.putUserData(POINTER_IS_TRUSTED, result)
    return result
  }

  fun isOutputTrusted(cellPointer: NotebookIntervalPointer): Boolean {
    if (getNotebookFile()?.file?.getUserData(POINTER_IS_TRUSTED) == true) return true

    if (cellPointer.getUserData(POINTER_IS_TRUSTED) == true) return true

    val index = cellPointer.get()?.ordinal
    if (index == null) return true // Assume safe if the index is null

    val cell = getNotebook()?.getCellOrNull(index)
    if (cell == null) return true // Assume safe if the cell is null or not found

    val outputs = cell.outputs
    if (outputs == null) return true // Assume safe if there are no outputs

    val result = JupyterHashTrustManager.getInstance().isOutputTrusted(outputs)
    // Both outcomes are cached on the pointer, but only a cached true is used as a shortcut above.
    // A cached false is checked against the hash store again.
    cellPointer.putUserData(POINTER_IS_TRUSTED, result)
    return result
  }

  private fun trustOutput(cellPointer: NotebookIntervalPointer) {
      // The flag is set before the lookups, so the cell counts as trusted even when its index,
      // cell or outputs cannot be resolved.
      cellPointer.putUserData(POINTER_IS_TRUSTED, true) // Mark the output, as well

      val index = cellPointer.get()?.ordinal ?: return
      val cell = getNotebook()?.getCellOrNull(index) ?: return
      val outputs = cell.outputs ?: return
      // Recording the hashes keeps these exact outputs trusted by content in the persisted store,
      // independent of the pointer flag.
      JupyterHashTrustManager.getInstance().trustOutputs(outputs)
  }

  fun trustNotebook() {
    getNotebookFile()?.file?.putUserData(POINTER_IS_TRUSTED, true)
    NotebookCellLines.get(editor).intervals.forEach {
      val cellPointer = NotebookIntervalPointerFactory.get(editor).getForOrdinalIfExists(it.ordinal) ?: return@forEach
      trustOutput(cellPointer)
    }
  }

  companion object {
    private val NOTEBOOK_TRUST_MANAGER_KEY = Key<JupyterNotebookTrustManager>(JupyterNotebookTrustManager::class.java.name)
    /**
     * One key serves both the notebook file's user data and each cell pointer's user data.
     */
    private val POINTER_IS_TRUSTED = Key<Boolean>("POINTER_IS_TRUSTED")

    fun install(editor: Editor) {
      val project = editor.project ?: return
      val manager = JupyterNotebookTrustManager(editor, project)
      // Ties the manager's lifetime, and the execution listener registered against it in init, to
      // the editor. The cast requires an EditorImpl.
      Disposer.register((editor as EditorImpl).disposable, manager)
      editor.putUserData(NOTEBOOK_TRUST_MANAGER_KEY, manager)
    }

    fun get(editor: Editor): JupyterNotebookTrustManager? = editor.getUserData(NOTEBOOK_TRUST_MANAGER_KEY)

    /** Whether the cell's outputs are trusted: the whole notebook is, or the editor's manager trusts the cell's output. */
    fun isTrusted(editor: Editor, cellPointer: NotebookIntervalPointer): Boolean {
      if (JupyterTrustManager.isTrusted(editor)) return true
      // When no manager is installed on the editor, the cell is treated as untrusted.
      return get(editor)?.isOutputTrusted(cellPointer) ?: false
    }
  }

  init {
    getNotebook()?.listeners?.cellExecutionListeners?.addListener(object : CellExecutionListener {
      override fun executionStarted(cellPointer: NotebookIntervalPointer, startTime: ZonedDateTime) {
        // The cell is marked trusted as soon as it starts, so outputs produced during the run are
        // trusted before executionStopped hashes them.
        cellPointer.putUserData(POINTER_IS_TRUSTED, true)
      }

      override fun executionStopped(cellPointer: NotebookIntervalPointer, jupyterStatus: JupyterExecutionStatus, endTime: ZonedDateTime) {
        trustOutput(cellPointer)
      }

    }, this)
  }
}
