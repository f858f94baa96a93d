/*
 * Builds the backend editor model for notebook files in a client session. The base model is
 * created first. The notebook behind the editor's file is then wrapped and cached under that file,
 * and the backend notebook model is installed on the editor before the model is returned.
 */
package com.intellij.jupyter.split.backend

import com.intellij.cwm.plugin.notebooks.BackendNotebookFileEditorModelCreator
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.core.impl.file.singleFile.JupyterFileModelCache
import com.intellij.notebooks.jupyter.core.jupyter.JupyterFileType
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.ide.model.FileEditorModel
import com.jetbrains.rd.util.lifetime.Lifetime

private class JupyterBackendFileEditorModelCreator : BackendNotebookFileEditorModelCreator() {
  /**
   * Only the file extension is checked, so the session and provider never affect acceptance.
   */
  override fun accept(session: ClientProjectSession, file: VirtualFile, provider: FileEditorProvider): Boolean {
    return file.extension == JupyterFileType.defaultExtension
  }

  override fun createModel(session: ClientProjectSession, lifetime: Lifetime, editorWithProvider: FileEditorWithProvider): FileEditorModel {
    val model = super.createModel(session, lifetime, editorWithProvider)
    val editor = editorWithProvider.fileEditor
    // The editor must have a file and be a text editor over an EditorImpl, or the assertion and
    // casts throw.
    val file = editor.file!!
    val notebookFile = BackedNotebookVirtualFile.takeBackend(file)
    JupyterFileModelCache.putCacheForFile(file, JupyterNotebookBackend(notebookFile.notebook))
    (editor as TextEditor).editor.let { it as EditorImpl }.let { BackendNotebookModel.install(it) }
    return model
  }
}
