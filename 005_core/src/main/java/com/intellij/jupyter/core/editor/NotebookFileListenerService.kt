/*
 * Listens for file system changes to Jupyter notebooks that are backed by a
 * BackedNotebookVirtualFile and acts on two kinds of event. A deletion interrupts any running
 * execution and closes the notebook's runtime session in the background. A property change is
 * republished on the application message bus as a NotebookFileRenamedEvent. Nothing happens until
 * installListenerIfNeeded is called, and the listener then lives as long as this project service.
 */
package com.intellij.jupyter.core.editor

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutorProvider
import com.intellij.jupyter.core.executor.kernel.session.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.jupyter.core.jupyter.helper.getRelativePathFromProjectRoot
import com.intellij.notebooks.jupyter.core.jupyter.JupyterFileType
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.AsyncFileListener
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent

@Service(Service.Level.PROJECT)
class NotebookFileListenerService(internal val project: Project) : Disposable {

  override fun dispose() {}

  companion object {
    fun getInstance(project: Project): NotebookFileListenerService = project.service()
  }

  private var isInitialized = false

  /**
   * Registers the listener once per service instance, so repeated calls from several editors add
   * no duplicate listeners.
   */
  fun installListenerIfNeeded() {
    if (isInitialized) return
    // Passing this service as the parent disposable removes the listener when the project service
    // is disposed.
    VirtualFileManager.getInstance().addAsyncFileListener(createAsyncFileListener(), this)
    isInitialized = true
  }

  private fun createAsyncFileListener(): AsyncFileListener {
    return AsyncFileListener { events ->
      object : AsyncFileListener.ChangeApplier {
        override fun afterVfsChange() {
          // The work runs in afterVfsChange, so file properties and paths read here already show
          // the state after the change.
          for (event in events) {
            val file = event.file ?: continue
            if (file.fileType != JupyterFileType) continue
            // Notebooks that are not backed files are skipped, so they get neither session cleanup
            // nor rename events.
            val backedVirtualFile = BackedNotebookVirtualFile.takeIfBacked(file) ?: continue
            when (event) {
              is VFileDeleteEvent -> deleteSession(project, backedVirtualFile)
              is VFilePropertyChangeEvent -> handleFileRename(event, backedVirtualFile)
            }
          }
        }
      }
    }
  }

  internal fun handleFileRename(event: VFilePropertyChangeEvent, notebook: BackedNotebookVirtualFile) {
    // Only a String new value is published; a property change with any other kind of value is
    // dropped.
    val newName = event.newValue as? String ?: return
    // Read after the change has been applied, so this is the notebook's current location; a null
    // result is passed on unchanged.
    val newRelativePath = notebook.file.getRelativePathFromProjectRoot(project)?.toString()
    ApplicationManager.getApplication().messageBus
      .syncPublisher(NotebookFileRenameListener.NOTEBOOK_FILE_RENAMED_TOPIC)
      .fileRenamed(NotebookFileRenamedEvent(notebook, newName, newRelativePath))
  }

  internal fun deleteSession(project: Project, notebook: BackedNotebookVirtualFile) {
    // Without a runtime session there is nothing to clean up, so execution is not interrupted
    // either.
    val session = JupyterRuntimeService.getInstance(project).getSession(notebook) ?: return
    JupyterTaskExecutorProvider.interruptExecution(project, notebook)
    // Closing the session is handed to a background launch, so the change applier does not wait
    // for it.
    launchBackground(NotebookFileListenerServiceDeleteSessionClosure(session))
  }
}
