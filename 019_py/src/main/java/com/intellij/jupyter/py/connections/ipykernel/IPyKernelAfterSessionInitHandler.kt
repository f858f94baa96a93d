/*
 * Turns off the IPython completer's jedi option for each new notebook session that runs on an
 * ipykernel client. When a session is created, the configuration snippet is queued as a silent
 * high-priority task on that notebook's execution manager.
 */
package com.intellij.jupyter.py.connections.ipykernel

import com.intellij.jupyter.core.executor.JupyterExecutionListener
import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.executor.submitSilentTask
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskPriority
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession

class IPyKernelAfterSessionInitHandler : JupyterExecutionListener {
    /**
     * The try/except lets the snippet finish without an error when the kernel rejects the magic.
     */
    private val initCode = "try:\n" +
            "    %config Completer.use_jedi = False\n" +
            "except:\n" +
            "    pass"

    override suspend fun sessionCreated(session: JupyterNotebookSession) {
        // Only ipykernel sessions get this setup; any other kernel client returns untouched.
        if (session.kernelClient !is IPyKernelClient) {
            return
        }
        val executor = JupyterExecutionManager.getInstance(session.project, session.virtualFile)
        // High priority lets this setup run ahead of normal-priority work in the queue.
        executor.submitSilentTask(initCode, JupyterTaskPriority.HIGH)
    }
}
