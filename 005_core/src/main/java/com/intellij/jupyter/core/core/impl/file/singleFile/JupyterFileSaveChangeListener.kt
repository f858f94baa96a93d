/*
 * Marks a notebook editor's document as modified whenever its notebook model changes, so the
 * document counts as unsaved. setup attaches one listener per editor, removed when the editor is
 * disposed.
 */
package com.intellij.jupyter.core.core.impl.file.singleFile

import com.intellij.jupyter.core.jupyter.helper.getNotebookFile
import com.intellij.jupyter.core.jupyter.nbformat.JupyterChangeListener
import com.intellij.jupyter.core.jupyter.nbformat.JupyterEvent
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.impl.FileDocumentManagerImpl
import com.intellij.util.LocalTimeCounter

internal class JupyterFileSaveChangeListener(val document: DocumentImpl) : JupyterChangeListener {
  companion object {

    fun setup(editor: Editor) {
      val file = getNotebookFile(editor)
      val document = editor.document as DocumentImpl
      file.notebook.listeners.changeListeners.addListener(JupyterFileSaveChangeListener(document), (editor as EditorImpl).disposable)
    }
  }

  override fun onEvent(event: JupyterEvent) {
    // Events raised while the document is itself firing change events are skipped.
    if (document.isInEventsHandling) {
      return
    }

    // A fresh stamp records the model change as a document modification.
    document.setModificationStamp(LocalTimeCounter.currentTime())
    val virtualFile = FileDocumentManager.getInstance().getFile(document)
    // The separator defaults to "\n" only when none was detected, so a later save has one to use.
    if (virtualFile != null && virtualFile.detectedLineSeparator == null) {
      virtualFile.detectedLineSeparator = "\n"
    }

    runReadAction { (FileDocumentManager.getInstance() as FileDocumentManagerImpl).markDocumentUnsaved(document, true) }
  }
}
