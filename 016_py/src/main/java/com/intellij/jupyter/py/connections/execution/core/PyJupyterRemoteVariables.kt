/*
 * Installs the Python helper libraries used by the notebook variable view on a remote Jupyter
 * server. The public entry point returns early when uploading is disabled in settings; otherwise
 * it runs the setup as a cancellable background task. The setup itself follows a fixed order: find
 * the notebook's session and the server authority, then check for a marker file in a version-named
 * remote folder. If the marker is missing, it zips the local helper directories, uploads the
 * archive, and runs Python in the kernel to extract it and delete the archive.
 */
package com.intellij.jupyter.py.connections.execution.core

import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.editor.settings.JupyterSettings
import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.server.JupyterServers
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.remote.vfs.JupyterRemoteVirtualFile
import com.intellij.jupyter.core.jupyter.remote.vfs.file.JupyterContentSyncHelper
import com.intellij.jupyter.py.debugger.JupyterDebugLibs
import com.intellij.notebooks.core.remote.JupyterRemotePath
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.platform.ide.progress.withBackgroundProgress
import java.io.File
import java.nio.file.Path
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object PyJupyterRemoteVariables {

  /**
   * The folder name is keyed to the plugin version, so each version gets its own remote folder;
   * for example, version 241.1.2 gives "241_1_2-pycharm-support-libs". A missing plugin descriptor
   * yields "undefined" as the version part.
   */
  fun remoteLibName(): String {
    val descriptor = PluginManagerCore.getPlugin(PluginId.getId("Pythonid"))
    val pluginVersion = descriptor?.version?.replace(".", "_") ?: "undefined"
    val folderName = "$pluginVersion-pycharm-support-libs"
    return folderName
  }

  /**
   * Failures other than cancellation are logged rather than rethrown, so library setup never breaks the
   * caller.
   */
  suspend fun checkAndSetupRemoteLibs(project: Project,
                                      virtualFile: BackedNotebookVirtualFile,
                                      pathFromRoot: String) {
    try {
      val uploadLibsToRemoteServer = JupyterSettings.getInstance().uploadLibsToRemoteServer
      if (!uploadLibsToRemoteServer) {
        Logger.getInstance(PyJupyterRemoteVariables::class.java).info("Libs will not be uploaded because the settings is disabled")
        return
      }
      withBackgroundProgress(
        project,
        JupyterBundle.message("progress.task.prepare.remove.jupyter"),
        true,
        PyJupyterRemoteVariablesCheckAndSetupRemoteLibsClosure2(project, virtualFile, pathFromRoot)
      )
    }
    catch (e: Throwable) {
      // Cancellation is rethrown so coroutine cancellation still propagates; every other failure
      // is only logged.
      if (e is CancellationException) throw e
      Logger.getInstance(PyJupyterRemoteVariables::class.java).error("Cannot upload libs", e)
      return
    }
  }

  internal suspend fun innerSetupLibs(project: Project,
                                      virtualFile: BackedNotebookVirtualFile,
                                      pathFromRoot: String) {
    // Without a running session there is no server to target, so setup is skipped with a warning
    // rather than failing.
    val session = JupyterExecutionManager.getInstance(project, virtualFile).session
    if (session == null) {
      Logger.getInstance(PyJupyterRemoteVariables::class.java).warn("Cannot find session and init libs for variable view")
      return
    }
    val remoteLibraryFolderName = remoteLibName()

    val remoteLibraryZipName = "${remoteLibName()}.zip"

    val configId = session.connectionParameters.configId
    val authority = JupyterConnectionSettingsManager.getInstance().getConfig(configId)?.authority
    // Throws IllegalStateException when the connection config is gone or has no authority.
    checkNotNull(authority) {
      "Cannot find authority for config $configId"
    }

    val remotePathLibFolder: JupyterRemotePath = JupyterRemotePath.parse(authority, remoteLibraryFolderName)
    val remotePathLibZip: JupyterRemotePath = JupyterRemotePath.parse(authority, remoteLibraryZipName)
    // An existing install is detected only by its marker file, so a folder missing that file
    // triggers a fresh upload and extraction.
    val libAlreadyExists = isLibAlreadyExists(session, remotePathLibFolder)
    if (libAlreadyExists) {
      Logger.getInstance(PyJupyterRemoteVariables::class.java).info("Variable view libs is already installed")
      return
    }


    val zipArchive = prepareZipWithLibraries()
    // The refresh flag makes the VFS pick up the freshly written temp archive; without it the
    // lookup could return null.
    val libraryZipVirtualFile = VfsUtil.findFileByIoFile(zipArchive, true)
    checkNotNull(libraryZipVirtualFile) {
      "Cannot find virtual file for $zipArchive"
    }

    // Extraction runs only after the upload call returns, because the Python code opens the zip by
    // path.
    JupyterContentSyncHelper.uploadFileToRemote(libraryZipVirtualFile, remotePathLibZip)
    unzipOnServer(
      project = project,
      virtualFile = virtualFile,
      zipWithHelpersFileName = remoteLibraryZipName,
      pathFromRoot = pathFromRoot
    )
  }

  private suspend fun unzipOnServer(
    project: Project,
    virtualFile: BackedNotebookVirtualFile,
    zipWithHelpersFileName: String,
    pathFromRoot: String,
  ) {
    // The Python code strips the .zip suffix to get its extraction folder, which therefore matches
    // remoteLibName().
    val zipWithHelpersPath = getZipWithHelpersPath(virtualFile, zipWithHelpersFileName, pathFromRoot)

    val code = """
      def jupyter_extract_zip():
        import zipfile
        import os
        import traceback
        zip_path = os.path.normpath('$zipWithHelpersPath')
        folder_path = os.path.splitext(zip_path)[0]  # gets 'jupyter_debug'
        with zipfile.ZipFile(zip_path, 'r') as zip_ref:
            zip_ref.extractall(folder_path)
        os.remove(zip_path)
      jupyter_extract_zip()
      del jupyter_extract_zip
      """.trimIndent()
    val executeCommandResult = executeCommand(project, code, virtualFile)
    executeCommandResult.exceptionOrNull()?.let {
      // A failed execution becomes an IllegalStateException carrying the failure message.
      error("Cannot execute command on server.\n Output:\n${it.message}")
    }
  }

  private fun getZipWithHelpersPath(
    virtualFile: BackedNotebookVirtualFile,
    zipWithHelpersFileName: String,
    notebookPathFromServerRoot: String,
  ): String {
    // Filename cannot contain escape sequences
    val escapedZipWithHelpersFileName = StringUtil.escapeCharCharacters(zipWithHelpersFileName)
    // For remote notebooks the zip path is made relative by climbing one directory per parent in
    // pathFromRoot. For example, "a/b/nb.ipynb" has three name elements, which gives "../../" plus
    // the zip name. A top-level notebook gets no prefix.
    val zipWithHelpersPath = if (virtualFile.file is JupyterRemoteVirtualFile) {
      val relativePathToNotebook = Path.of(notebookPathFromServerRoot)
      val subDirPrefix = if (relativePathToNotebook.nameCount == 1) "" else "../".repeat(relativePathToNotebook.nameCount - 1)
      // Dir prefix cannot contain escape sequences
      StringUtil.escapeCharCharacters(subDirPrefix) + escapedZipWithHelpersFileName
    }
    else {
      // Other notebook files use the bare zip file name.
      escapedZipWithHelpersFileName
    }
    // Separators are normalized to forward slashes, and os.path.normpath then adapts them on the
    // server.
    return FileUtil.toSystemIndependentName(zipWithHelpersPath)
  }


  internal suspend fun executeCommand(project: Project, code: String, virtualFile: BackedNotebookVirtualFile): Result<String> {
    // The command runs on the IO dispatcher and reports failure through the Result instead of
    // throwing.
    val result = withContext(Dispatchers.IO,
                             PyJupyterRemoteVariablesExecuteCommandExecuteCommandResultClosure(project, virtualFile, code))
    return result
  }

  private suspend fun isLibAlreadyExists(session: JupyterNotebookSession, remotePath: JupyterRemotePath): Boolean {
    // pydev_jupyter_plugin.py serves as the marker file for a completed install.
    val remoteLibPathForCheck = remotePath.resolve("pydev_jupyter_plugin.py")
    // With no cached server the check answers false, so setup goes on to upload.
    val cachedServer = JupyterServers.getInstance().getCachedServer(session.connectionParameters) ?: return false
    val contentsApi = cachedServer.client.fileContentsApi
    val fileNode = contentsApi.getFileNode(remoteLibPathForCheck, false)
    return fileNode != null
  }

  private suspend fun prepareZipWithLibraries(): File {
    // The temp archive is marked for deletion on JVM exit and is prefixed with the versioned
    // folder name.
    val tempZipFile = com.intellij.openapi.util.io.FileUtil.createTempFile(remoteLibName(), ".zip", true)
    val path = tempZipFile.toPath()
    val files = listOf(
      File(JupyterDebugLibs.pythonHelper),
      File(JupyterDebugLibs.jupyterHelper),
    )
    archiveToZipFile(path, files)
    return tempZipFile
  }

  internal suspend fun archiveToZipFile(targetZip: Path, dirsToAdd: List<File>) {
    // Zipping is file I/O, so it is moved onto the IO dispatcher.
    kotlinx.coroutines.withContext(Dispatchers.IO, PyJupyterRemoteVariablesArchiveToZipFileClosure2(targetZip, dirsToAdd))
  }
}
