/*
 * Declares the project-level contract for finding, creating, recreating and clearing Jupyter
 * notebook sessions and runtime settings per file, and for reading and switching kernels. Callers
 * get it through getInstance, and listeners can subscribe to session creation and deletion on the
 * message bus through Listener.TOPIC.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.notebook

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.session.JupyterSessionData
import com.intellij.jupyter.core.jupyter.nbformat.JupyterKernelSpec
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import kotlinx.coroutines.Job

/**
 * Service that manages notebook runtime
 *
 * That means mapping files to [JupyterNotebookRuntimeSettings].
 */
interface JupyterRuntimeService {
  suspend fun getFilesForSession(session: JupyterSessionData): List<VirtualFile>

  fun getSession(file: VirtualFile): JupyterNotebookSession?

  fun getNotebookSession(file: BackedNotebookVirtualFile): JupyterNotebookSession? {
    // Delegates to the VirtualFile overload with the file the notebook wraps, so implementations
    // resolve sessions only for plain virtual files.
    return getSession(file.file)
  }

  interface Listener {
    companion object {
      @JvmField
      val TOPIC: Topic<Listener> = Topic.create("JupyterRuntimeService.Listener", Listener::class.java)
    }

    /**
     * Both callbacks default to no-ops, so a listener overrides only the event it needs.
     */
    fun sessionCreated(session: JupyterNotebookSession) {}
    fun sessionDeleted(session: JupyterNotebookSession) {}
  }

  fun getAllSessions(): Collection<JupyterNotebookSession>

  suspend fun getOrCreateSession(file: BackedNotebookVirtualFile): JupyterNotebookSession

  suspend fun recreateSession(file: BackedNotebookVirtualFile): JupyterNotebookSession

  /**
   * Change kernel in [file]
   *
   * [kernelSpec] should be one of kernels provided by [getAvailableKernels].
   */
  suspend fun switchKernel(file: BackedNotebookVirtualFile, kernelSpec: JupyterKernelSpec)

  fun getRuntime(file: VirtualFile): JupyterNotebookRuntimeSettings?

  fun getKernel(file: BackedNotebookVirtualFile): JupyterKernelSpec?

  fun getAvailableKernels(file: BackedNotebookVirtualFile): List<JupyterKernelSpec>

  /**
   * Returns a Job, so a caller that needs the runtime cleared before continuing must join it.
   */
  fun clearRuntime(file: VirtualFile): Job

  fun clearRuntime(editor: Editor): Job

  companion object {
    @JvmStatic
    fun getInstance(project: Project): JupyterRuntimeService = project.service<JupyterRuntimeServiceImpl>()
  }
}
