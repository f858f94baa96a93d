package com.intellij.jupyter.core.jupyter.connections.session

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.kernel.client.JupyterKernelClient
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.client.status.JupyterConnectionStatus
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterKernelDoesNotExistsException
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterKernelSpecMissingException
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterKernelChooser
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterKernelInstaller
import com.intellij.jupyter.core.jupyter.connections.fus.JupyterConnectionsCollector
import com.intellij.jupyter.core.jupyter.connections.notebook.path.NotebookPathProvider
import com.intellij.jupyter.core.jupyter.connections.server.JupyterServer
import com.intellij.jupyter.core.jupyter.connections.server.JupyterServers
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.JupyterWebOutputApi
import com.intellij.jupyter.core.jupyter.helper.JupyterHelper
import com.intellij.jupyter.core.jupyter.nbformat.JupyterKernelSpec
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class JupyterNotebookSessionFactory(private val project: Project) {

  /**
   * Launches a new Jupyter session for a given notebook file.
   * @param file The notebook file for which the session is being launched.
   * @param connParams The connection parameters for the Jupyter server.
   * @return A `JupyterNotebookSessionWithKernelSpec` containing the new session
   * and the kernel specification associated with this session.
   */
  suspend fun createWithKernelSpec(
    file: BackedNotebookVirtualFile,
    connParams: JupyterConnectionParameters
  ): JupyterNotebookSessionWithKernelSpec {
    val server = JupyterServers.getInstance().getServer(connParams)
    val connectionResult = connectToServer(server)
    // Runs before chooseOrInstallKernel because it may install a kernel, refresh the server list
    // or rewrite the file's kernel spec, which the next step then reads.
    val kernelSpecFromServer = getAndInitKernel(server, file)
    // Falls back to the server default and writes it into the notebook when the file's kernel name
    // is not on the server; throws if there is no default either.
    val kernel = chooseOrInstallKernel(server, file)
    val session = launchSession(server, kernel, file)
    // The cast always holds: connectToServer returns only Success and throws or errors for every
    // other status.
    JupyterConnectionsCollector.logCreateSession(file.originFile, connParams, (connectionResult as JupyterConnectionStatus.Success).serverVersion, true)
    return JupyterNotebookSessionWithKernelSpec(session, kernelSpecFromServer)
  }

  /**
   * Connects to the Jupyter server.
   */
  private suspend fun connectToServer(server: JupyterServer): JupyterConnectionStatus {
    return server.client.connect().let {
      when (it) {
        is JupyterConnectionStatus.Failed -> throw it.exception
        is JupyterConnectionStatus.NotStarted -> error("Jupyter server not started")
        is JupyterConnectionStatus.Disposed -> error("Jupyter server disposed")
        is JupyterConnectionStatus.Success -> it
      }
    }
  }

  private fun chooseOrInstallKernel(server: JupyterServer, file: BackedNotebookVirtualFile): JupyterKernelSpec {
    val fileKernelName = file.notebook.kernelSpec?.name
    return server.kernels.orEmpty().firstOrNull { it.name == fileKernelName }
           ?: (server.defaultKernel ?: error("No available kernel on server")).also { name ->
             file.notebook.kernelSpec = name
           }
  }

  /**
   * Handles the process of getting and initializing the kernel for the notebook.
   * @param virtualFile The notebook file for which the kernel is being obtained and initialized.
   * @return The kernel specification of the initialized kernel.
   */
  private suspend fun getAndInitKernel(server: JupyterServer, virtualFile: BackedNotebookVirtualFile): JupyterKernelSpec {
    // Uses notebookOrNull, so a file without a loaded notebook behaves like one with no kernel
    // name and takes the server kernel.
    val fileKernelName = virtualFile.notebookOrNull?.kernelSpec?.name
    val requiredServerKernel = server.kernels?.find { it.name == fileKernelName }

    // If the file is attached to already available kernel nothing is needed to do.
    if (requiredServerKernel != null) return requiredServerKernel

    // The chooser is only consulted when the server has no default; a cancelled or empty choice
    // ends in JupyterKernelSpecMissingException.
    val serverKernel = server.defaultKernel ?: askUserToChooseKernel(server, virtualFile)
    ?: throw JupyterKernelSpecMissingException(virtualFile)

    // A file without a kernel name simply uses the server kernel.
    if (fileKernelName == null) return serverKernel

    // Three outcomes: true means installed and must now be found on the server, false means
    // installation failed and the user is told the kernel is being changed, null means no
    // installer exists and the file keeps its kernel name unchanged.
    when (tryToInstallKernel(fileKernelName)) {
      true -> {
        // Refresh the server's kernels so the installed one can be found.
        server.client.updateKernels()
        // If the kernel still is not listed after the refresh, the install is treated as not
        // having produced it.
        return server.kernels?.find { it.name == fileKernelName }
               ?: throw JupyterKernelDoesNotExistsException(virtualFile, fileKernelName)
      }
      false -> JupyterNotification.showChangeKernelNotification(project, fileKernelName, serverKernel.name)
      null -> return serverKernel // no installer available for this kernel
    }
    // Reached only after a failed install; the file is switched to the server kernel so later
    // sessions do not retry the missing one.
    virtualFile.notebookOrNull?.kernelSpec = serverKernel

    return serverKernel
  }

  /**
   * Tries to install the specified kernel.
   * @param fileKernelName The name of the kernel to be installed.
   * @return True if the installation was successful, false if it failed,
   * and null if there was no installer available for the kernel.
   */
  private suspend fun tryToInstallKernel(fileKernelName: String): Boolean? {
    val installer = JupyterKernelInstaller.findInstaller(fileKernelName) ?: return null
    return installer.install(project)
  }

  /**
   * Asks the user to choose one of available kernels.
   * @param server The server whose kernels are offered.
   * @param virtualFile The notebook file for which the kernels are being chosen.
   * @return The selected kernel specification or null if no kernels are available or the user did not choose anyone.
   */
  private suspend fun askUserToChooseKernel(server: JupyterServer, virtualFile: BackedNotebookVirtualFile): JupyterKernelSpec? {
    val availableKernels = server.kernels.orEmpty()
    if (availableKernels.isEmpty()) return null
    // The dialog must run on the EDT; the caller resumes on its own dispatcher afterwards.
    val selectedKernel = withContext(Dispatchers.EDT) {
      val kernelChooser = JupyterKernelChooser(project, availableKernels)
      if (kernelChooser.showAndGet()) {
        kernelChooser.getSelectedKernel()
      }
      else null
    } ?: return null
    // The choice is stored in the notebook so the same kernel is picked on the next launch without
    // asking again.
    virtualFile.notebookOrNull?.kernelSpec = selectedKernel
    return selectedKernel
  }

  private fun createSessionWithData(data: JupyterSessionData,
                                    file: BackedNotebookVirtualFile,
                                    server: JupyterServer,
                                    kernelSpec: JupyterKernelSpec,
  ): JupyterNotebookSession {
    // The front-end API is looked up lazily on each call, since the editor for the file may be
    // opened or closed after the session exists.
    // The kernel's socket is opened through the server's client, for this session's kernel.
    val kernelClient = object : JupyterKernelClient {
      override fun createWebSocketClientForKernel(onMessage: (JupyterMessage) -> Unit, onClose: (Int, String, Boolean) -> Unit) =
        server.client.createWebSocketClientForKernel(data.kernelId.id, data.sessionId.id, onMessage, onClose)

      override fun dispose() = Unit
    }
    return JupyterNotebookSession(project, file, kernelClient, server.connectionParameters, kernelSpec, data.kernelId.id, data.sessionId, data.path, frontEndProducer = {
      JupyterHelper.getJupyterEditorByOriginalVirtualFile(file.originFile)
        ?.let { JupyterWebOutputApi.getJupyterWebOutputApi(it)?.getFrontEndApi() }
    })
  }

  /**
   * Launches a Jupyter notebook session for the given file and kernel.
   * @param kernel The specification of the kernel to be launched.
   * @param file The notebook file for which the session is being launched.
   * @return The newly launched Jupyter notebook session.
   */
  private suspend fun launchSession(server: JupyterServer,
                                    kernel: JupyterKernelSpec,
                                    file: BackedNotebookVirtualFile,
  ): JupyterNotebookSession {
    val path = NotebookPathProvider.calculateNotebookPath(project, file.originFile, server)
    // The spec is fetched from the server rather than reusing the passed one, so the session
    // carries the server's full spec.
    val kernelSpec = server.client.getKernelSpec(kernel.name)

    // A null result means the strategy could not create a session; it is turned into an error
    // here.
    return JupyterSessionLaunchStrategy.createSession(
      jupyterClient = server.client,
      kernelName = kernel.name,
      sessionDataFactory = { client ->
        client.createSession(project, kernel.name, path!!)
      },
      sessionFactory = { data ->
        createSessionWithData(data, file, server, kernelSpec)
      }
    ) ?: error("Failed to launch session")
  }
}
