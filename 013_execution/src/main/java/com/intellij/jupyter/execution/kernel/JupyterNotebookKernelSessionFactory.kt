package com.intellij.jupyter.execution.kernel

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.kernel.session.JupyterNotebookSessionFactory
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.session.SessionStartupOptionsImpl
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.JupyterWebOutputApi
import com.intellij.jupyter.core.jupyter.helper.JupyterHelper
import com.intellij.jupyter.execution.process.SeparateJupyterKernelClient
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer

/**
 * Builds notebook sessions on a kernel that runs in a separate process started by the IDE itself
 * (no Jupyter server): subclasses name the kernel client, the connection parameters the session
 * reports, which notebooks they serve and what must be installed first.
 */
abstract class JupyterNotebookKernelSessionFactory : JupyterNotebookSessionFactory {
  abstract fun createKernelClient(): SeparateJupyterKernelClient

  abstract fun createConnectionParameters(): JupyterConnectionParameters

  /**
   * Runs before the kernel process is started; throws when the kernel can't be run.
   */
  open suspend fun checkAndInstallDependencies(project: Project, notebookVirtualFile: BackedNotebookVirtualFile) {}

  /**
   * Starts the kernel process and ties a session to it; the client is disposed again (ending the
   * process) when the start fails.
   */
  override suspend fun buildSession(project: Project, file: BackedNotebookVirtualFile): JupyterNotebookSession {
    // Dependencies are checked before any client exists, so a failure here leaves no process
    // behind.
    checkAndInstallDependencies(project, file)
    val kernelClient = createKernelClient()
    try {
      // The session is started with the notebook's path on disk.
      val sessionData = kernelClient.start(SessionStartupOptionsImpl(project, file.file.toNioPath(), file))
      return JupyterNotebookSession(
        project = project,
        virtualFile = file,
        kernelClient = kernelClient,
        connectionParameters = createConnectionParameters(),
        kernelSpec = kernelClient.kernelSpec,
        kernelId = sessionData.kernelId.id,
        sessionId = sessionData.sessionId,
        pathFromRoot = sessionData.path,
        frontEndProducer = {
          JupyterHelper.getJupyterEditorByOriginalVirtualFile(file.originFile)?.let {
            JupyterWebOutputApi.getJupyterWebOutputApi(it)?.getFrontEndApi()
          }
        },
      )
    }
    catch (t: Throwable) {
      Disposer.dispose(kernelClient)
      throw t
    }
  }
}
