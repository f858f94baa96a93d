/*
 * Connects a notebook model's change events to the editor's document, so that in single-file mode
 * edits made through the model leave the file marked as unsaved. setup adds one listener per
 * editor to the notebook's change dispatcher, and the listener is removed when the editor is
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
import com.intellij.util.EventDispatcher
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterFileRegistry

/**
 * Marks the document as unsaved whenever the notebook model changes.
 */
internal class JupyterFileSaveChangeListener(val document: DocumentImpl) : JupyterChangeListener {
  override fun onEvent(event: JupyterEvent) {
    // Events arriving while the document is handling its own change events are skipped. Only model
    // changes made outside that handling bump the stamp.
    if (document.isInEventsHandling()) return

    // Bumping the modification stamp makes the document look changed even though its text is
    // untouched.
    document.modificationStamp += 1
    runReadAction {
      val fileDocumentManager = FileDocumentManager.getInstance() as FileDocumentManagerImpl
      fileDocumentManager.markDocumentUnsaved(document, true)
    }
  }

  companion object {
    fun setup(editor: Editor) {
      if (!JupyterFileRegistry.useSingleFile) return

      val file = editor.getNotebookFile()
      val document = editor.document as DocumentImpl

      val notebook = file.notebook
      (notebook.listeners.changeListeners as EventDispatcher<JupyterChangeListener>)
        .addListener(
          JupyterFileSaveChangeListener(document),
          (editor as EditorImpl).disposable
        )
    }
  }
}
