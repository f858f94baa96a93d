/*
 * Project-level service that stops a notebook's running work in two steps: first the task executor
 * layer is asked to interrupt, then the attached kernel session, if there is one, is interrupted.
 */
package com.intellij.jupyter.core.jupyter.connections.execution

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import java.lang.invoke.MethodHandles

@Service(Service.Level.PROJECT)
class JupyterExecutionInterruptService(private val project: Project) {
  companion object {
    val LOG = Logger.getInstance(MethodHandles.lookup().lookupClass())

    fun getInstance(project: Project): JupyterExecutionInterruptService = project.getService(JupyterExecutionInterruptService::class.java)
  }

  fun interruptExecution(notebook: BackedNotebookVirtualFile) {
    JupyterTaskExecutorProvider.interruptExecution(project, notebook)
    interruptJupyterKernel(notebook)
  }

  fun interruptJupyterKernel(notebook: BackedNotebookVirtualFile) {
    // With no session attached there is no kernel to interrupt, so the call silently does nothing.
    val session = JupyterRuntimeService.getInstance(project).getNotebookSession(notebook) ?: return
    // Runs off the caller's thread, so this method returns before the kernel has handled the
    // interrupt.
    launchBackground {
      session.interrupt()
    }
  }
}
