/*
 * Supplies the frontend editor for notebook files whose extension equals the Jupyter file type's
 * default extension. `accept` decides whether this handler applies. `createEditorWithProvider`
 * then wraps the protocol's text editor, attaches a frontend notebook wrapper and the services
 * that keep outputs and the web view in step with it, and returns the editor together with its
 * provider.
 */
package com.intellij.jupyter.split.frontend

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.editor.JupyterLineNumberConverterSetter
import com.intellij.jupyter.core.editor.NotebookCefHealthManager
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.jupyter.core.jupyter.helper.notebookOrNull
import com.intellij.jupyter.split.frontend.webview.FrontendJupyterWebViewClient
import com.intellij.notebooks.jupyter.core.jupyter.JupyterFileType
import com.intellij.notebooks.ui.editor.actions.command.mode.NotebookEditorModeListenerAdapter
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.ex.util.EditorUtil
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.ide.model.FileEditorModel
import com.jetbrains.rd.ide.model.TextFileEditorModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.editors.toEditor
import com.jetbrains.rdclient.fileEditors.FrontendFileEditorModelHandler
import com.jetbrains.rdclient.fileEditors.FrontendTextEditorProvider
import com.jetbrains.rdclient.fileEditors.FrontendTextFileEditor
import kotlinx.coroutines.delay

internal class JupyterFrontendEditorModelHandler : FrontendFileEditorModelHandler, Disposable.Default {

  override fun accept(project: Project, file: VirtualFile, model: FileEditorModel): Boolean {
    // Only the extension is compared; the project and model are ignored, and a file with no
    // extension yields null, which never matches.
    return JupyterFileType.defaultExtension == file.extension
  }

  @OptIn(FrontendJupyterOnly::class)
  override fun createEditorWithProvider(
    project: Project,
    lifetime: Lifetime,
    file: VirtualFile,
    model: FileEditorModel,
  ): FileEditorWithProvider {
    // Throws ClassCastException if an accepted file arrives with a model other than a text model,
    // since `accept` does not check the model type.
    val textModel = model as TextFileEditorModel
    val frontendTextEditorProvider = FrontendTextEditorProvider(textModel.provider)
    val editor = textModel.editorId.toEditor() as EditorImpl
    val textFileEditor = FrontendTextFileEditor(editor, file, frontendTextEditorProvider)

    // Precondition: the editor must already have a notebook attached, otherwise this throws.
    val notebook = editor.notebookOrNull!!
    val frontendNotebook = JupyterNotebookFrontend(notebook)
    val disposable = Disposer.newDisposable()
    // Ties the backed virtual file's lifetime to the editor, so it is released when the editor is
    // disposed.
    EditorUtil.disposeWithEditor(editor, disposable)
    BackedNotebookVirtualFile.createWithNotebook(file, frontendNotebook, disposable)
    NotebookEditorModeListenerAdapter.setupForEditor(editor)
    NotebookCefHealthManager.install(textFileEditor, editor)

    // Each time the synchronizer fires for this editor, output updates that were deferred are
    // applied.
    JupyterFrontendDocumentSynchronizerService.getInstance(project).addListener(editor) {
      val updaterService = RemoteOutputsUpdaterFrontService.getInstance()
      updaterService.updatePostponed(editor)
    }

    RemoteOutputsUpdaterFrontService.getInstance().onEditorCreated(editor)
    val client = FrontendJupyterWebViewClient.getOrCreate(editor)
    client.init()

    JupyterFrontendEditorModeSynchronizer.installIfNeeded()
    // Set the line number converter after a short delay, unless the editor is gone by then
    launchBackground {
      // The coroutine is not bound to `lifetime` or the disposable, so the disposal check below is
      // its only guard.
      delay(2000)

      if (!editor.isDisposed) {
        val converterSetter = JupyterLineNumberConverterSetter.instance
        converterSetter.setConverterToEditor(editor)
      }
    }

    // The same provider instance wraps the text editor and is returned, so both refer to one
    // provider.
    return FileEditorWithProvider(textFileEditor, frontendTextEditorProvider)
  }
}
