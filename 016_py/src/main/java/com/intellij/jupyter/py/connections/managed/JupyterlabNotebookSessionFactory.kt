/*
 * Opens a Jupyter notebook session for a notebook file on the Jupyter server selected by
 * connection parameters. createSessionForParams runs the steps in order: it connects, resolves a
 * kernel, picks the kernel to launch, then asks the server to create a session at the notebook's
 * server path. That session is wrapped in a JupyterNotebookSession together with a
 * JupyterlabKernelClient. Whenever a kernel other than the notebook's own is chosen through the
 * user prompt or the server default fallback, it is written back into the notebook under a write
 * action and listeners are notified.
 */
package com.intellij.jupyter.py.connections.managed

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.kernel.session.JupyterNotebookSessionFactory
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.client.status.JupyterConnectionStatus
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterIgnoreNotificationException
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterKernelDoesNotExistsException
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterKernelInstaller
import com.intellij.jupyter.core.jupyter.connections.server.JupyterServer
import com.intellij.jupyter.core.jupyter.connections.server.JupyterServers
import com.intellij.jupyter.core.jupyter.connections.session.JupyterSessionData
import com.intellij.jupyter.core.jupyter.connections.session.SessionStartupOptionsImpl
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.JupyterWebOutputApi
import com.intellij.jupyter.core.jupyter.helper.JupyterHelper
import com.intellij.jupyter.core.jupyter.nbformat.JupyterKernelSpec
import com.intellij.jupyter.core.jupyter.nbformat.notifyNotebookChanged
import com.intellij.jupyter.py.connections.notebook.JupyterServerPathProvider
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.writeAction
import com.intellij.openapi.project.Project
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.nio.file.Paths

abstract class JupyterlabNotebookSessionFactory : JupyterNotebookSessionFactory {
  
  protected suspend fun createSessionForParams(
    project : Project, file : BackedNotebookVirtualFile, connParams : JupyterConnectionParameters,
  ) : JupyterNotebookSession {
    val server = JupyterServers.getInstance().getServer(connParams)
    // The returned status is ignored; the call matters only because it throws for any status other
    // than Success.
    connectToServer(server)
    
    // The result is discarded. The call may install the notebook's kernel and refresh the server
    // list, save a user-picked kernel into the notebook, or throw when no kernel can be resolved.
    // chooseOrInstallKernel then re-reads the notebook's kernel name against the updated server
    // list.
    initKernel(project, server, file)
    val kernel = chooseOrInstallKernel(server, file)
    return launchSession(project, server, kernel, file)
  }
  
  private suspend fun connectToServer(server : JupyterServer) : JupyterConnectionStatus {
    // The when covers every status: NotStarted and Disposed become IllegalStateException, and
    // Failed rethrows the exception carried by the status.
    return when (val status = server.client.connect()) {
      is JupyterConnectionStatus.NotStarted -> throw IllegalStateException("Jupyter server not started")
      is JupyterConnectionStatus.Failed -> throw status.exception
      JupyterConnectionStatus.Disposed -> throw IllegalStateException("Jupyter server is disposed")
      is JupyterConnectionStatus.Success -> status
    }
  }
  
  // Picks the server kernel matching the notebook, otherwise stores the server default kernel in the notebook
  private suspend fun chooseOrInstallKernel(server : JupyterServer, file : BackedNotebookVirtualFile) : JupyterKernelSpec {
    // The name is null when the notebook has no kernel spec.
    val fileKernelName = file.notebook.kernelSpec?.name
    // A null server kernel list is treated as no kernels, so only the default fallback remains.
    val available = server.kernels ?: emptyList()
    val matched = available.firstOrNull { it.name == fileKernelName }
    if (matched != null) {
      return matched
    }
    // This overwrites the notebook's kernel with the server default inside a write action and
    // notifies listeners of the change.
    val fallback = server.defaultKernel ?: error("No available kernel on server")
    saveKernelForNotebook(file, fallback)
    return fallback
  }
  
  private suspend fun initKernel(
    project : Project, server : JupyterServer, virtualFile : BackedNotebookVirtualFile,
  ) : JupyterKernelSpec {
    // 1. search on server
    val notebookKernel = virtualFile.notebookOrNull?.kernelSpec?.name
    // If notebookOrNull is null, notebookKernel is null too, and installation is skipped below.
    val requiredServerKernel = server.kernels?.find { it.name == notebookKernel }
    if (requiredServerKernel != null) {
      return requiredServerKernel
    }
    
    // 2. automatic installation
    var installed = false
    
    if (notebookKernel != null) {
      // findInstaller may return null; a missing installer, or an install that returns false,
      // falls through to the default-kernel step.
      val installer = JupyterKernelInstaller.findInstaller(notebookKernel)
      installed = installer?.install(project) ?: false
    }
    
    if (installed) {
      // The kernel list is refreshed so the newly installed kernel can be found. The !! below
      // holds because installed can only become true when notebookKernel was non-null.
      server.client.updateKernels()
      val spec = server.kernels?.find { it.name == notebookKernel }
      if (spec != null) {
        return spec
      } else {
        throw JupyterKernelDoesNotExistsException(virtualFile, notebookKernel!!)
      }
    }
    
    // 3. default server kernel
    val serverDefaultKernel = server.defaultKernel
    // The default is returned without being saved here; chooseOrInstallKernel stores it later if
    // the notebook's kernel is still not on the server.
    if (serverDefaultKernel != null) {
      return serverDefaultKernel
    }
    
    // 4. user choice (or ignore notification exception)
    return askUserToChooseKernel(project, server)?.also {
      saveKernelForNotebook(virtualFile, it)
    } ?: throw JupyterIgnoreNotificationException()
  }
  
  // Stores the chosen kernel in the notebook and notifies its listeners
  private suspend fun saveKernelForNotebook(
    virtualFile : BackedNotebookVirtualFile,
    userPreferredKernel : JupyterKernelSpec,
  ) = writeAction {
    // When notebookOrNull is null, nothing is stored and no listeners are notified.
    virtualFile.notebookOrNull?.kernelSpec = userPreferredKernel
    virtualFile.notebookOrNull?.let {
      it.notifyNotebookChanged()
    }
  }
  
  private suspend fun askUserToChooseKernel(project : Project, server : JupyterServer) : JupyterKernelSpec? {
    val availableKernels = server.kernels ?: emptyList()
    // No selection UI is shown when the server lists no kernels.
    if (availableKernels.isEmpty()) return null
    // The selection closure runs on the EDT dispatcher, and this coroutine suspends until it
    // returns its choice, which may be null.
    val selectedKernel = withContext(
      Dispatchers.EDT,
      JupyterlabNotebookSessionFactoryAskUserToChooseKernelSelectedKernelClosure(project, availableKernels)
    )
    return selectedKernel
  }
  
  private fun createSession(
    project : Project,
    data : JupyterSessionData,
    client : JupyterlabKernelClient,
    file : BackedNotebookVirtualFile,
    server : JupyterServer,
    kernelSpec : JupyterKernelSpec,
  ) : JupyterNotebookSession {
    val kernelId = data.kernelId
    val sessionId = data.sessionId
    val path = data.path
    val connectionParameters = server.connectionParameters
    return JupyterNotebookSession(
      project,
      file,
      client,
      connectionParameters,
      kernelSpec,
      kernelId.id,
      sessionId,
      path,
      {
        // This lambda is evaluated when the session invokes it, not at construction. It yields
        // null if no Jupyter editor is found for the origin file, and otherwise that editor's web
        // output front-end API.
        val editor = JupyterHelper.getJupyterEditorByOriginalVirtualFile(file.originFile)
        editor?.let { JupyterWebOutputApi.get(it).getFrontEndApi() }
      }
    )
  }
  
  suspend fun launchSession(
    project : Project,
    server : JupyterServer,
    kernel : JupyterKernelSpec,
    file : BackedNotebookVirtualFile,
  ) : JupyterNotebookSession {
    // The spec handed to the session is fetched from the server by kernel name rather than reusing
    // the passed kernel object.
    val kernelSpec = server.client.getKernelSpec(kernel.name)
    val notebookPath = JupyterServerPathProvider.getNotebookPath(project, file.file, server)
    // checkNotNull throws IllegalStateException with this message when the notebook has no path on
    // the server.
    val data = server.client.createSession(project, kernel.name, checkNotNull(notebookPath) { "Cannot find the notebook path on the server" })
    // The kernel client is built from the new session data and is passed into the
    // JupyterNotebookSession below.
    val client = JupyterlabKernelClient(project, server, data)
    
    return createSession(project, data, client, file, server, kernelSpec)
  }
}
