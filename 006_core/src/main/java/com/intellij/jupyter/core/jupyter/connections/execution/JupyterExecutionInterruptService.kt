/*
 * Interrupts a notebook's running work in two steps: first the executor-side tasks for the
 * notebook, then the kernel of its live session. The kernel interrupt runs on a pooled thread, so
 * the caller never waits on the kernel client.
 */
package com.intellij.jupyter.core.jupyter.connections.execution

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import java.lang.invoke.MethodHandles

@Service(Service.Level.PROJECT)
class JupyterExecutionInterruptService(private val project: Project) {
    companion object {
        val LOG: Logger = Logger.getInstance(MethodHandles.lookup().lookupClass())

        fun getInstance(project: Project): JupyterExecutionInterruptService {
            return project.getService(JupyterExecutionInterruptService::class.java)
        }
    }

    fun interruptExecution(notebook: BackedNotebookVirtualFile) {
        JupyterTaskExecutorProvider.interruptExecution(project, notebook)
        interruptJupyterKernel(notebook)
    }

    fun interruptJupyterKernel(notebook: BackedNotebookVirtualFile) {
        // Returns without doing anything when the notebook has no session, so only the
        // executor-side work gets interrupted.
        val jupyterSession = JupyterRuntimeService.getInstance(project).getNotebookSession(notebook) ?: return
        ApplicationManager.getApplication().executeOnPooledThread {
            try {
                jupyterSession.kernelClient.interrupt()
            }
            catch (e: Exception) {
                // Failures are only logged at debug level, and the caller gets no result either
                // way.
                LOG.debug("Failed to interrupt Jupyter kernel", e)
            }
        }
    }
}
