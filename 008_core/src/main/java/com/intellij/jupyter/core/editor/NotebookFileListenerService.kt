/*
 * Watches file-system changes for Jupyter notebook files that are backed notebooks and reacts
 * before each change is applied. Deleting such a file interrupts its running execution and then
 * deletes its runtime session in the background. A property change whose new value is a String is
 * published as a rename event on the application message bus. The project-level service adds a
 * single async listener on the first call to installListenerIfNeeded, and that listener lives as
 * long as the service, which is its parent Disposable.
 */
package com.intellij.jupyter.core.editor

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionInterruptService
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutorProvider
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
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
internal class NotebookFileListenerService(private val project: Project) : Disposable {
  companion object {
    fun getInstance(project: Project): NotebookFileListenerService = project.service()
  }

  /**
   * Set only after the listener is registered, so repeated calls return early instead of adding
   * more listeners.
   */
  private var isInitialized = false

  fun installListenerIfNeeded() {
    if (isInitialized) return

    val virtualFileManager = VirtualFileManager.getInstance()
    // Passing the service as parent means the listener is removed when the project service is
    // disposed.
    virtualFileManager.addAsyncFileListener(createAsyncFileListener(), this)

    isInitialized = true
  }

  private fun createAsyncFileListener(): AsyncFileListener {
    return AsyncFileListener { events ->
      object : AsyncFileListener.ChangeApplier {
        // Runs before the VFS applies the batch, so each event's file still refers to the notebook
        // as it was before the change.
        override fun beforeVfsChange() {
          for (event in events) {
            val file = event.file ?: continue
            if (file.fileType == JupyterFileType.INSTANCE) {
              // Notebook files that are not backed notebooks are skipped.
              val notebookVirtualFile = BackedNotebookVirtualFile.takeIfBacked(file) ?: continue
              if (event is VFileDeleteEvent) {
                deleteSession(project, notebookVirtualFile)
              }
              else if (event is VFilePropertyChangeEvent) {
                handleFileRename(event, notebookVirtualFile)
              }
            }
          }
        }
      }
    }
  }

  private fun handleFileRename(event: VFilePropertyChangeEvent, notebook: BackedNotebookVirtualFile) {
    // Events whose new value is not a String publish nothing.
    val newValue = (event.newValue as? String) ?: return
    val notebookFileRenamedEvent = NotebookFileRenamedEvent(notebook, newValue)
    // syncPublisher delivers to every subscriber of the topic on the calling thread before this
    // method returns.
    ApplicationManager.getApplication().messageBus.syncPublisher(NotebookFileRenameListener.NOTEBOOK_FILE_RENAMED_TOPIC)
      .fileRenamed(notebookFileRenamedEvent)
  }

  private fun deleteSession(project: Project, notebook: BackedNotebookVirtualFile) {
    // A notebook without a session has nothing to interrupt or delete.
    val jupyterSession = JupyterRuntimeService.getInstance(project).getNotebookSession(notebook) ?: return
    // Execution is interrupted at once, while the session deletion is deferred to a background
    // coroutine whose failures are only logged at debug level.
    JupyterTaskExecutorProvider.interruptExecution(project, notebook)

    launchBackground {
      try {
        jupyterSession.deleteSession()
      }
      catch (e: Exception) {
        JupyterExecutionInterruptService.LOG.debug("Failed to delete session $jupyterSession", e)
      }
    }
  }

  override fun dispose() {
  }
}
