/*
 * Builds frontend file editors for notebook models received over the protocol. accept admits only
 * NotebookFileEditorModel instances for files with the Jupyter extension. createEditorWithProvider
 * then wraps the model in a default frontend editor with a structure view. It attaches a
 * frontend-only notebook to the backing file when none is present, installs the mode listener and
 * CEF health manager, and wires output refreshes to cell events. The handler keeps no state of its
 * own.
 */
package com.intellij.jupyter.split.frontend

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.editor.NotebookCefHealthManager
import com.intellij.jupyter.core.jupyter.helper.getNotebookOrNull
import com.intellij.jupyter.core.jupyter.helper.JupyterFileUtils
import com.intellij.notebooks.jupyter.core.jupyter.JupyterFileType
import com.intellij.notebooks.ui.editor.actions.command.mode.NotebookEditorModeListenerAdapter
import com.intellij.notebooks.visualization.ui.EditorCellEventListener
import com.intellij.notebooks.visualization.ui.getNotebook
import com.intellij.openapi.Disposable
import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.ide.model.FileEditorModel
import com.jetbrains.rd.ide.model.NotebookFileEditorModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.editors.toEditor
import com.jetbrains.rdclient.fileEditors.FrontendDefaultFileEditor
import com.jetbrains.rdclient.fileEditors.FrontendDefaultFileEditorProvider
import com.jetbrains.rdclient.fileEditors.FrontendFileEditorModelHandler

class JupyterFrontendEditorModelHandler : FrontendFileEditorModelHandler, Disposable {
  override fun accept(project: Project, file: VirtualFile, model: FileEditorModel): Boolean {
    return model is NotebookFileEditorModel && file.extension == JupyterFileType.defaultExtension
  }

  override fun createEditorWithProvider(
    project: Project,
    lifetime: Lifetime,
    file: VirtualFile,
    model: FileEditorModel,
  ): FileEditorWithProvider {
    // The provider is built from the untyped model before the cast below.
    val provider = FrontendDefaultFileEditorProvider(model.provider)

    // Throws ClassCastException for any other model type. accept only admits
    // NotebookFileEditorModel, so the cast holds when accept ran first.
    model as NotebookFileEditorModel

    // The editor is looked up from the id carried by the model, not created here.
    val editor = model.editorId.toEditor()

    val fileEditor = FrontendDefaultFileEditor(
      file,
      lifetime,
      model,
      JupyterProtocolStructureViewBuilder(editor)
    )

    // When no notebook is attached yet, the file is parsed and wrapped in JupyterNotebookFrontend,
    // whose getJson throws. The wrapper is stored on the file's backend so later lookups through
    // the editor find it.
    if (editor.getNotebookOrNull() == null) {
      val jupyterNotebook = JupyterFileUtils.readNotebook(file)
      val frontendNotebook = JupyterNotebookFrontend(jupyterNotebook)
      BackedNotebookVirtualFile.takeBackend(file).notebookOrNull = frontendNotebook
    }

    NotebookEditorModeListenerAdapter.setupForEditor(editor)
    NotebookCefHealthManager.install(fileEditor, editor)

    val notebook = editor.getNotebook()
    // Each batch of cell events triggers a refresh of all outputs for this editor, not only the
    // cells in the batch.
    notebook?.addCellEventsListener(notebook, object : EditorCellEventListener {
      override fun onEditorCellEvents(events: List<EditorCellEventListener.EditorCellEvent>) {
        RemoteOutputsUpdaterFrontService.getInstance().updateAllOutputs(editor)
      }
    })
    // Registers the new editor with the output service once, apart from the per-event refreshes
    // above.
    RemoteOutputsUpdaterFrontService.getInstance().onEditorCreated(editor)

    return FileEditorWithProvider(fileEditor, provider)
  }

  /**
   * Nothing to release, since the handler holds no resources.
   */
  override fun dispose() = Unit
}
