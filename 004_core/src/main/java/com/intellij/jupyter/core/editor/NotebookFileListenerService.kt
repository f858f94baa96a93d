/*
 * Watches project file-system changes and reacts to Jupyter notebook files that are backed by a
 * BackedNotebookVirtualFile. When such a file is deleted, its execution is killed in the
 * background. Any other property change is republished as a rename event on the application
 * message bus. installListenerIfNeeded registers the async listener once, with the service as its
 * parent disposable, so the listener goes away with the service. Events are handled in
 * afterVfsChange, after the file system has applied them.
 */
package com.intellij.jupyter.core.editor

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.jupyter.helper.getRelativePathFromProjectRoot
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
  /**
   * Set only after registration, so a repeat call made after that returns early and adds no second
   * listener; the field is not synchronized.
   */
  private var isInitialized = false

  fun installListenerIfNeeded() {
    if (isInitialized) return
    VirtualFileManager.getInstance().addAsyncFileListener(createAsyncFileListener(), this)
    isInitialized = true
  }

  private fun createAsyncFileListener(): AsyncFileListener {
    return AsyncFileListener { events ->
      object : AsyncFileListener.ChangeApplier {
        override fun afterVfsChange() {
          for (event in events) {
            // Events with no file, files of another type and files that are not backed are all
            // skipped.
            val file = event.file ?: continue
            if (file.fileType != JupyterFileType) continue
            val notebook = BackedNotebookVirtualFile.takeIfBacked(file) ?: continue
            if (event is VFileDeleteEvent) {
              // Killing runs as a suspend call in the background rather than inside the change
              // applier.
              launchBackground { killExecutor(project, notebook) }
            }
            else if (event is VFilePropertyChangeEvent) handleFileRename(event, notebook)
          }
        }


      }
    }
  }

  /**
   * Every property change whose new value is a String is treated as a rename; other new values end
   * the method without publishing.
   */
  private fun handleFileRename(event: VFilePropertyChangeEvent, notebook: BackedNotebookVirtualFile) {
    val newName = event.newValue as? String ?: return
    // Taken from notebook.file after the change has been applied; it may be null, and is passed on
    // as null.
    val newRelativePath = notebook.file.getRelativePathFromProjectRoot(project)?.toString()
    // A sync publisher calls each subscriber on the calling thread before fileRenamed returns.
    val publisher = ApplicationManager.getApplication().messageBus.syncPublisher(NotebookFileRenameListener.NOTEBOOK_FILE_RENAMED_TOPIC)
    publisher.fileRenamed(NotebookFileRenamedEvent(notebook, newName, newRelativePath))
  }

  override fun dispose() {}

  private suspend fun killExecutor(project: Project, notebook: BackedNotebookVirtualFile) {
    val executionManager = JupyterExecutionManager.getInstance(project, notebook)
    executionManager.killExecution()
  }

  companion object {
    fun getInstance(project: Project): NotebookFileListenerService = project.service()
  }
}
