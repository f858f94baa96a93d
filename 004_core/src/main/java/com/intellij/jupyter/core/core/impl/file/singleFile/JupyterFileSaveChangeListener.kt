/*
 * Marks a notebook editor's document as unsaved whenever the notebook model reports a change, so
 * changes to cells, outputs, execution info or tags make the IDE treat the document as unsaved.
 * setup attaches one listener instance to the notebook's change, output and tags listener lists.
 * Each registration is tied to the editor's disposable, so the listener goes away with the editor.
 */
package com.intellij.jupyter.core.core.impl.file.singleFile

import com.intellij.jupyter.core.jupyter.helper.notebookFileOrNull
import com.intellij.jupyter.core.jupyter.nbformat.JupyterChangeListener
import com.intellij.jupyter.core.jupyter.nbformat.JupyterEvent
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.jupyter.core.jupyter.nbformat.JupyterOutputListener
import com.intellij.jupyter.core.jupyter.nbformat.tags.JupyterTagsEventListener
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.impl.FileDocumentManagerImpl
import com.intellij.util.LocalTimeCounter

class JupyterFileSaveChangeListener(val document: DocumentImpl) : JupyterChangeListener, JupyterOutputListener, JupyterTagsEventListener {

  /**
   * Every callback, whatever its arguments, leads to markUnsaved.
   */
  override fun onEvent(event: JupyterEvent) = markUnsaved()
  override fun tagsUpdated(intervalPointer: NotebookIntervalPointer) = markUnsaved()
  override fun outputUpdated(notebook: JupyterNotebook, pointer: NotebookIntervalPointer) = markUnsaved()
  override fun executionInfoUpdated(notebook: JupyterNotebook, pointer: NotebookIntervalPointer) = markUnsaved()
  override fun allOutputsUpdated(notebook: JupyterNotebook) = markUnsaved()

  private fun markUnsaved() {
    // Don't mark unsaved while the document itself is handling events
    if (document.isInEventsHandling) {
      return
    }

    // A fresh stamp from LocalTimeCounter makes the document count as modified.
    document.modificationStamp = LocalTimeCounter.currentTime()
    FileDocumentManager.getInstance().getFile(document)?.run {
      // A missing separator is set to "\n", the same fallback that JupyterFileModelCache uses
      // before saving.
      if (detectedLineSeparator == null) {
        detectedLineSeparator = "\n"
      }
    }
    runReadAction {
      (FileDocumentManager.getInstance() as FileDocumentManagerImpl).markDocumentUnsaved(document, true)
    }
  }

  companion object {
    fun setup(editor: EditorImpl) {
      // Editors without a notebook file get no listener.
      val file = editor.notebookFileOrNull ?: return
      val document = editor.document as DocumentImpl

      val notebook = file.notebook
      val parentDisposable: Disposable = editor.disposable

      val listener = JupyterFileSaveChangeListener(document)
      notebook.listeners.changeListeners.addListener(listener, parentDisposable)
      notebook.listeners.outputListeners.addListener(listener, parentDisposable)
      notebook.listeners.tagsListeners.addListener(listener, parentDisposable)
    }
  }
}
