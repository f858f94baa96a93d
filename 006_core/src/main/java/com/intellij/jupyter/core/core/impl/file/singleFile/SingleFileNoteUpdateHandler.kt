/*
 * Keeps an editor's document marked as modified when its notebook model changes, but only in
 * single-file mode. setup registers a notebook change listener, and each event outside the
 * document's own event handling bumps the document's modification stamp and marks the document
 * unsaved in the file document manager.
 */
package com.intellij.jupyter.core.core.impl.file.singleFile

import com.intellij.jupyter.core.jupyter.helper.notebookFile
import com.intellij.jupyter.core.jupyter.nbformat.JupyterChangeListener
import com.intellij.jupyter.core.jupyter.nbformat.JupyterEvent
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.impl.FileDocumentManagerImpl
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterFileRegistry

object SingleFileNoteUpdateHandler {
  fun setup(editor: Editor) {
    // Without single-file mode no listener is added, so notebook changes leave the document state
    // alone.
    if (!JupyterFileRegistry.useSingleFile) {
      return
    }

    val file = editor.notebookFile
    val document = editor.document as DocumentImpl

    val notebook = file.notebook

    notebook.listeners.changeListeners.addListener(object : JupyterChangeListener {
      override fun onEvent(event: JupyterEvent) {
        // Skips events that arrive while the document is dispatching its own change events.
        if (document.isInEventsHandling) {
          return
        }
        // Raising the stamp by one makes the document look changed to any code that compares
        // stamps, even though its text is untouched.
        document.setModificationStamp(document.modificationStamp + 1)
        document.modificationStamp

        runReadAction {
          // mark the document as modified after a notebook change
          (FileDocumentManager.getInstance() as FileDocumentManagerImpl).markDocumentUnsaved(document)
        }
      }
    })
  }
}
