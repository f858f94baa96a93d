/*
 * Defines the project service contract for notebook sessions keyed by file: lookup, creation or
 * recreation, kernel switching and clearing runtime state. Session creation and deletion events go
 * out on a message-bus topic through the nested Listener. Implementations are fetched from the
 * project's service container via getInstance.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.notebook

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.nbformat.JupyterKernelSpec
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic
import kotlinx.coroutines.Deferred

interface JupyterRuntimeService {
  /**
   * Both callbacks have empty defaults, so subscribers override only the events they need.
   */
  interface Listener {
    fun sessionCreated(session: JupyterNotebookSession) {}

    fun sessionDeleted(session: JupyterNotebookSession) {}

    companion object {
      @JvmField
      val TOPIC: Topic<Listener> = Topic.create("JupyterRuntimeService.Listener", Listener::class.java)
    }
  }

  fun getSession(file: VirtualFile): JupyterNotebookSession?

  fun getNotebookSession(file: BackedNotebookVirtualFile): JupyterNotebookSession? {
    // Unwraps the backing file and delegates to getSession, so both lookups agree.
    return getSession(file.file)
  }

  fun getAllSessions(): Collection<JupyterNotebookSession>

  suspend fun getOrCreateSession(file: BackedNotebookVirtualFile): JupyterNotebookSession?

  suspend fun recreateSession(file: BackedNotebookVirtualFile): JupyterNotebookSession?

  fun switchKernel(file: VirtualFile, kernelSpec: JupyterKernelSpec)

  fun getRuntime(file: VirtualFile): JupyterNotebookRuntimeSettings?

  fun clearRuntime(file: VirtualFile): Deferred<Unit?>

  fun clearRuntime(editor: Editor): Deferred<Unit?>

  companion object {
    @JvmStatic
    fun getInstance(project: Project): JupyterRuntimeService {
      return project.service()
    }
  }
}
