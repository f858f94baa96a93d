/*
 * Creates a Jupyter session on a client for a backed notebook. The service's project, the
 * notebook's origin file and the server are used to compute the notebook path, and the kernel spec
 * reported by the server supplies the kernel name.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.notebook

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.client.JupyterClient
import com.intellij.jupyter.core.jupyter.connections.notebook.path.NotebookPathProvider
import com.intellij.jupyter.core.jupyter.connections.server.JupyterServer
import com.intellij.jupyter.core.jupyter.connections.session.JupyterSessionData
import com.intellij.jupyter.core.jupyter.nbformat.JupyterKernelSpec

internal class JupyterRuntimeServiceImplCreateSessionSessionClosure(
    private val service: JupyterRuntimeServiceImpl,
    private val virtualFile: BackedNotebookVirtualFile,
    private val server: JupyterServer,
    private val kernelSpecFromServer: JupyterKernelSpec,
) : suspend (JupyterClient) -> JupyterSessionData {
    override suspend fun invoke(client: JupyterClient): JupyterSessionData {
        val project = service.project
        val notebookPath = NotebookPathProvider.calculateNotebookPath(project, virtualFile.originFile, server)
        val name = kernelSpecFromServer.name
        // The computed path is force-unwrapped, so a null path ends in a NullPointerException
        // before any session is requested.
        return client.createSession(project, name, notebookPath!!)
    }
}
