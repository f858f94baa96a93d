/*
 * Marks a notebook's editor document as modified whenever its notebook model reports a change, so
 * the document-based save machinery treats model edits as unsaved work. setup attaches one
 * listener per editor and ties its removal to that editor's disposable.
 */
package com.intellij.jupyter.core.core.impl.file.singleFile

import com.intellij.jupyter.core.jupyter.helper.getNotebookFileOrNull
import com.intellij.jupyter.core.jupyter.nbformat.JupyterChangeListener
import com.intellij.jupyter.core.jupyter.nbformat.JupyterEvent
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.impl.FileDocumentManagerImpl
import com.intellij.util.LocalTimeCounter

class JupyterFileSaveChangeListener(val document: DocumentImpl) : JupyterChangeListener {
  override fun onEvent(event: JupyterEvent) {
    //skip while the document is dispatching its own events
    if (document.isInEventsHandling) return
    // A fresh stamp makes the document's modification stamp differ from its earlier value after
    // every model event.
    document.modificationStamp = LocalTimeCounter.currentTime()
    val file = FileDocumentManager.getInstance().getFile(document)
    if (file != null && file.detectedLineSeparator == null) file.detectedLineSeparator = "\n"
    runReadAction {
      (FileDocumentManager.getInstance() as FileDocumentManagerImpl).markDocumentUnsaved(document, true)
    }
  }

  companion object {
    fun setup(editor: Editor) {
      // Editors without a notebook-backed file get no listener.
      val file = getNotebookFileOrNull(editor) ?: return
      val document = editor.document as DocumentImpl
      file.notebook.listeners.changeListeners.addListener(
        JupyterFileSaveChangeListener(document),
        (editor as EditorImpl).disposable
      )
    }
  }
}
