/*
 * Uploads Python helper libraries to a remote Jupyter server and unpacks them there for the
 * variable view. checkAndSetupRemoteLibs checks a setting and runs innerSetupLibs under
 * cancellable background progress. innerSetupLibs finds the notebook's session and skips the
 * upload if a marker file already exists. Otherwise it zips two helper directories, writes the
 * bytes through the server's file API, and runs Python in the kernel to extract and delete the
 * archive. The folder name from remoteLibName is shared by the check, the upload and the
 * extraction, so all three must agree on it.
 */
package com.intellij.jupyter.py.remote.variables

import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.jupyter.core.editor.settings.JupyterDSSettings
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.executor.kernel.session.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.connections.server.JupyterServers
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.notebooks.core.remote.JupyterRemotePath
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.withSlash
import com.intellij.jupyter.py.connections.execution.core.PyJupyterRemoteVariablesArchiveToZipFileClosure2
import com.intellij.jupyter.py.debugger.JupyterDebugLibs
import com.intellij.jupyter.py.variables.PythonJupyterVarsCommandExecutor
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.platform.util.progress.internalCurrentStepAsRaw
import java.io.File
import java.nio.file.Path
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object PyJupyterRemoteVariables {
  fun remoteLibName(): String {
    // Dots in the plugin version become underscores, so version "241.1.2" gives
    // "241_1_2-pycharm-support-libs"; a missing plugin gives "undefined-pycharm-support-libs".
    val pluginVersion = PluginManagerCore.getPlugin(PluginId.getId("Pythonid"))?.version?.replace(".", "_") ?: "undefined"
    return "$pluginVersion-pycharm-support-libs"
  }

  suspend fun checkAndSetupRemoteLibs(project: Project, virtualFile: VirtualFile) {
    try {
      if (JupyterDSSettings.instance.uploadLibsToRemoteServer) {
        val title = JupyterBundle.message("progress.task.prepare.remove.jupyter")
        withBackgroundProgress(project, title, true, PyJupyterRemoteVariablesCheckAndSetupRemoteLibsClosure2(project, virtualFile))
      } else {
        Logger.getInstance(PyJupyterRemoteVariables::class.java).info("Libs will not be uploaded because the settings is disabled")
      }
    }
    catch (t: Throwable) {
      // Cancellation is rethrown so the coroutine still stops; any other failure, including a
      // failed extraction check, is only logged and never reaches the caller.
      if (t is CancellationException) throw t
      Logger.getInstance(PyJupyterRemoteVariables::class.java).warn("Cannot upload libs", t)
    }
  }

  internal suspend fun innerSetupLibs(project: Project, virtualFile: VirtualFile) {
    val session = JupyterRuntimeService.getInstance(project).getSession(virtualFile) ?: run {
      Logger.getInstance(PyJupyterRemoteVariables::class.java)
        .warn("Cannot find session and init libs for variable view")
      return
    }

    val remoteJupyterPath = remoteLibName()

    // The check runs before the zip is built, so an installed copy costs neither archiving nor
    // upload.
    if (isLibAlreadyExists(session)) {
      Logger.getInstance(PyJupyterRemoteVariables::class.java).info("Variable view libs is already installed")
      return
    }

    val zipArchive = prepareZipWithLibraries()
    // A missing cached server or missing connection authority ends setup silently, with no log
    // entry.
    val client = (JupyterServers.getInstance().getCachedServer(session.connectionParameters) ?: return).client
    val authority = JupyterConnectionSettingsManager.getInstance().getConfig(session.connectionParameters.configId)?.authority ?: return
    // The archive is written as "<libname>.zip", the same relative name that unzipOnServer passes
    // to the extraction script.
    client.fileContentsApi.writeFileBytes(JupyterRemotePath.parse(authority, "$remoteJupyterPath.zip"), zipArchive.readBytes())
    unzipOnServer(project, virtualFile, "$remoteJupyterPath.zip")
  }

  private suspend fun unzipOnServer(project: Project, virtualFile: VirtualFile, fileName: String) {
    // The file name is escaped for a single-quoted Python literal; the script extracts into a
    // folder named after the zip minus ".zip", removes the zip, and prints SUCCESS.
    val code = """
        def jupyter_extract_zip():
          import zipfile
          import os
          zip_path = '${StringUtil.escapeCharCharacters(fileName)}'
          folder_path = os.path.splitext(zip_path)[0]  # gets 'jupyter_debug'
          with zipfile.ZipFile(zip_path, 'r') as zip_ref:
                  zip_ref.extractall(folder_path)
          os.remove(zip_path)
          print("SUCCESS")
        jupyter_extract_zip()
      """.trimIndent()
    val executeCommand = executeCommand(project, code, virtualFile)
    // check throws IllegalStateException with the kernel output when SUCCESS is absent;
    // checkAndSetupRemoteLibs catches and logs it.
    check(executeCommand.contains("SUCCESS")) {
      "Cannot extract Pycharm Utils archive on server.\n Output:\n$executeCommand"
    }
  }

  private suspend fun executeCommand(project: Project, code: String, virtualFile: VirtualFile): String {
    val commandExecutor = PythonJupyterVarsCommandExecutor.getInstance(project)
    // A null result becomes an empty string, so the SUCCESS check fails instead of throwing on
    // null.
    return withContext(Dispatchers.IO, PyJupyterRemoteVariablesExecuteCommandExecuteCommandClosure(commandExecutor, code, virtualFile)) ?: ""
  }

  private suspend fun isLibAlreadyExists(session: JupyterNotebookSession): Boolean {
    val remoteJupyterPath = remoteLibName()
    internalCurrentStepAsRaw().use {
      it.reporter.apply {
        // A null fraction shows indeterminate progress while the remote file is looked up.
        fraction(null)
        text(JupyterBundle.message("progress.check.file", remoteJupyterPath))
      }
      val client = (JupyterServers.getInstance().getCachedServer(session.connectionParameters) ?: return false).client
      val authority = JupyterConnectionSettingsManager.getInstance().getConfig(session.connectionParameters.configId)?.authority ?: return false
      // Finding pydev_jupyter_plugin.py inside the versioned folder counts as proof that the libs
      // are installed; withSlash supplies the separator before the file name.
      return client.fileContentsApi.getFileNode(JupyterRemotePath.parse(authority, "${remoteJupyterPath.withSlash()}pydev_jupyter_plugin.py"), false) != null
    }
  }

  private suspend fun prepareZipWithLibraries(): File {
    // The third argument marks the temp zip for deletion when the JVM exits.
    val tempZipFile = FileUtil.createTempFile(remoteLibName(), ".zip", true)

    val dirsToAdd = listOf(
      File(JupyterDebugLibs.getPythonHelper()),
      File(JupyterDebugLibs.getJupyterHelper())
    )

    archiveToZipFile(tempZipFile.toPath(), dirsToAdd)
    return tempZipFile
  }

  internal suspend fun archiveToZipFile(targetZip: Path, dirsToAdd: List<File>) {
    withContext(Dispatchers.IO, PyJupyterRemoteVariablesArchiveToZipFileClosure2(targetZip, dirsToAdd))
  }
}
