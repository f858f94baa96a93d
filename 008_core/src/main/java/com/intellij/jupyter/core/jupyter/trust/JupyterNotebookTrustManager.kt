/*
 * Tracks trust for one notebook editor, at the level of single cells and of the whole notebook.
 * `install` attaches an instance to the editor, where the static `isTrusted` finds it. A cell
 * becomes trusted once it starts executing here; that flag lives in the cell's interval pointer.
 * `updateIsTrusted` promotes the whole notebook through `JupyterTrustManager` when no cell left
 * unmarked has unsafe display output. It runs at construction, before saves, after the content
 * loads, on a cell's first start and when a finished cell has unsafe output.
 */
package com.intellij.jupyter.core.jupyter.trust

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.actions.CellExecutionListener
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionStatus
import com.intellij.jupyter.core.jupyter.helper.getNotebookFile
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.jupyter.core.jupyter.nbformat.JupyterDisplayDataOutput
import com.intellij.jupyter.core.jupyter.nbformat.MimeType
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.notebooks.visualization.NotebookIntervalPointerFactory
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.FileDocumentManagerListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile
import java.time.ZonedDateTime

internal class JupyterNotebookTrustManager(
  val editor: Editor,
  val project: Project
) : Disposable {
  val cellLines get() = NotebookCellLines.get(editor)
  /**
   * A getter, not a stored value, so each read looks up the editor's notebook file again.
   */
  val notebook get() = editor.getNotebookFile().notebook

  override fun dispose() {
  }

  init {
    // With no project, no save or load listener is registered, and re-checks happen only at
    // construction and on cell execution.
    editor.project?.messageBus?.connect(this)?.subscribe(FileDocumentManagerListener.TOPIC, object : FileDocumentManagerListener {
      override fun beforeAnyDocumentSaving(document: Document, explicit: Boolean) {
        // The project bus delivers events for every document, so any document other than this
        // editor's is ignored.
        if (document != editor.document) return
        updateIsTrusted()
      }

      override fun fileContentLoaded(file: VirtualFile, document: Document) {
        if (document != editor.document) return
        updateIsTrusted()
      }
    })

    // A notebook that opens with no unsafe output anywhere is trusted right away.
    updateIsTrusted()

    notebook.listeners.cellExecutionListeners.addListener(object: CellExecutionListener {
      override fun executionStarted(
        cellPointer: NotebookIntervalPointer,
        notebook: BackedNotebookVirtualFile,
        startTime: ZonedDateTime
      ) {
        // Only a pointer's first run triggers a re-check; later runs of a cell already marked
        // return here.
        if (cellPointer.getUserData(POINTER_IS_TRUSTED) == true) return
        // Once marked, `updateIsTrusted` skips this cell's output, since it was produced by
        // running the cell here.
        cellPointer.putUserData(POINTER_IS_TRUSTED, true)
        updateIsTrusted()
      }

      override fun executionStopped(
        cellPointer: NotebookIntervalPointer,
        notebook: BackedNotebookVirtualFile,
        jupyterStatus: JupyterExecutionStatus,
        endTime: ZonedDateTime
      ) {
        // If the pointer no longer resolves to an interval, the stopped execution is ignored.
        val cellIndex = cellPointer.get()?.ordinal ?: return
        val cell = notebook.getNotebookOrNull()?.getCellOrNull(cellIndex) ?: return
        // A re-check happens only when the finished cell produced unsafe output.
        if (isCellHasUnsafeOutput(cell)) {
          updateIsTrusted()
        }
      }
    }, this)
  }

  /**
   * Answers for one cell only; the static `isTrusted` also returns true when the whole notebook is
   * trusted.
   */
  fun isTrusted(cellPointer: NotebookIntervalPointer): Boolean {
    return cellPointer.getUserData(POINTER_IS_TRUSTED) == true
  }

  // Trusts the whole notebook once no cell that wasn't run here has unsafe output.
  private fun updateIsTrusted() {
    // Trust is only ever added here, so an already trusted notebook needs no scan.
    if (JupyterTrustManager.isTrusted(editor)) return
    val intervalPointerFactory = NotebookIntervalPointerFactory.getOrNull(editor) ?: return
    for (ordinal in 0 until notebook.cellsCount()) {
      // A cell with no pointer yet has not been run here, so its output is still checked.
      val pointer = intervalPointerFactory.getForOrdinalIfExists(ordinal)
      if (pointer?.getUserData(POINTER_IS_TRUSTED) == true) continue
      val cell = notebook.getCell(ordinal)
      // A single unsafe output stops the scan. For example, if cells 0 and 2 have unsafe output
      // and only cell 0 has run, the loop returns at ordinal 2.
      if (isCellHasUnsafeOutput(cell)) return
    }
    // Reached when every cell has either run here or has no unsafe output, which includes a
    // notebook with zero cells.
    JupyterTrustManager.trust(editor)

  }

  private fun isCellHasUnsafeOutput(jupyterCell: JupyterCell): Boolean {
    // A cell without outputs counts as safe.
    val outputs = jupyterCell.outputs ?: return false
    return outputs.outputs
      .mapNotNull { it as? JupyterDisplayDataOutput }
      .any { displayData ->
        val data = displayData.data
        // Only display-data outputs are checked, and one matching mime-type key in their data is
        // enough.
        MimeType.UNSAFE_OUTPUTS.any { data.has(it.mimeType) }
      }
  }

  companion object {
    private val NOTEBOOK_TRUST_MANAGER_KEY = Key.create<JupyterNotebookTrustManager>(JupyterNotebookTrustManager::class.java.name)
    private val POINTER_IS_TRUSTED = Key.create<Boolean>("POINTER_IS_TRUSTED")

    /**
     * An editor without a project gets no instance, so only whole-notebook trust applies to its
     * cells.
     */
    fun install(editor: Editor) {
      val project = editor.project ?: return
      val notebookTrustManager = JupyterNotebookTrustManager(editor, project)
      // Tying the instance to the editor's disposable also removes its listeners when the editor
      // closes.
      Disposer.register((editor as EditorImpl).disposable, notebookTrustManager)
      editor.putUserData(NOTEBOOK_TRUST_MANAGER_KEY, notebookTrustManager)
    }

    fun isTrusted(editor: Editor, cellPointer: NotebookIntervalPointer): Boolean {
      if (JupyterTrustManager.isTrusted(editor)) return true
      val notebookTrustManager = editor.getUserData(NOTEBOOK_TRUST_MANAGER_KEY)
      return notebookTrustManager?.isTrusted(cellPointer) ?: false
    }
  }
}
