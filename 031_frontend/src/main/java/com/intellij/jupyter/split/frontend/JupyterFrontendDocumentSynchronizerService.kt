package com.intellij.jupyter.split.frontend

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.project.Project

/**
 * Tells listeners of a frontend notebook editor when its document has changed, that is, when the document synchronizer has
 * applied a change of the backend's document or a local edit.
 */
@Service(Service.Level.PROJECT)
class JupyterFrontendDocumentSynchronizerService(private val project: Project) {
  /** [listener] is called after each change of [editor]'s document, until the editor is disposed. */
  fun addListener(editor: Editor, listener: () -> Unit) {
    // Registered with the editor's disposable, so the listener goes away with the editor; the
    // editor must be an EditorEx.
    editor.document.addDocumentListener(object : DocumentListener {
      override fun documentChanged(event: DocumentEvent) {
        // Called once per change, after the document is updated; the event itself is not passed
        // on.
        listener()
      }
    }, (editor as EditorEx).disposable)
  }

  companion object {
    fun getInstance(project: Project): JupyterFrontendDocumentSynchronizerService = project.service()
  }
}
