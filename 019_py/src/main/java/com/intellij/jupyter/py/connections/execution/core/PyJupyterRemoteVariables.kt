/*
 * Installs the variable-view helper libraries on a remote Jupyter server. checkAndSetupRemoteLibs
 * checks a setting and runs the setup under background progress. innerSetupLibs finds the
 * notebook's session, gets the server authority from the connection config, and stops early if a
 * marker file already exists in the versioned library folder. Otherwise it zips two local helper
 * directories into a temp file and uploads it to the server root. It then runs Python in the
 * kernel that extracts the archive next to itself, deletes the zip and prints SUCCESS, which is
 * then checked for.
 */
package com.intellij.jupyter.py.connections.execution.core

import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.jupyter.core.editor.settings.JupyterSettings
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.executor.kernel.session.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.remote.vfs.JupyterRemoteVirtualFile
import com.intellij.jupyter.core.jupyter.remote.vfs.file.JupyterContentSyncHelper
import com.intellij.jupyter.core.jupyter.remote.vfs.utils.fileContentsApi
import com.intellij.jupyter.py.debugger.JupyterDebugLibs
import com.intellij.jupyter.py.variables.PythonJupyterVarsCommandExecutor
import com.intellij.notebooks.core.remote.JupyterRemotePath
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.ide.progress.withBackgroundProgress
import java.io.File
import java.nio.file.Path
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object PyJupyterRemoteVariables {
  /**
   * Ties the folder name to the installed plugin version, so a version change makes the existence
   * check miss and triggers a fresh upload. Dots become underscores: version 1.2.3 gives
   * "1_2_3-pycharm-support-libs", and a missing plugin gives "undefined-pycharm-support-libs".
   */
  fun remoteLibName(): String {
    val plugin = PluginManagerCore.getPlugin(PluginId.getId("Pythonid"))
    val pluginVersion = plugin?.version?.replace(".", "_") ?: "undefined"
    return "$pluginVersion-pycharm-support-libs"
  }

  /**
   * Returns quietly when the upload setting is off; otherwise it rethrows only cancellation and
   * logs any other throwable.
   */
  suspend fun checkAndSetupRemoteLibs(project: Project, virtualFile: VirtualFile, pathFromRoot: String) {
    try {
      if (!JupyterSettings.getInstance().uploadLibsToRemoteServer) {
        thisLogger().info("Libs will not be uploaded because the settings is disabled")
        return
      }
      // The true argument makes the background progress cancellable by the user.
      withBackgroundProgress(project, JupyterBundle.message("progress.task.prepare.remove.jupyter"), true,
                             PyJupyterRemoteVariablesCheckAndSetupRemoteLibsClosure2(project, virtualFile, pathFromRoot))
    }
    catch (t: Throwable) {
      if (t is CancellationException) throw t
      // Any other failure, including a disabled check or a missing session, is logged and swallowed,
      // so notebook opening is never aborted by library setup.
      thisLogger().error("Cannot upload libs", t)
    }
  }

  /**
   * A missing session only logs a warning and returns, but a missing authority, a missing virtual
   * file for the zip or a failed extraction throws to the caller.
   */
  internal suspend fun innerSetupLibs(project: Project, virtualFile: VirtualFile, pathFromRoot: String) {
    val session = JupyterRuntimeService.getInstance(project).getSession(virtualFile) ?: run {
      thisLogger().warn("Cannot find session and init libs for variable view")
      return
    }
    val remoteLibraryFolderName = remoteLibName()
    val remoteLibraryZipName = remoteLibName() + ".zip"
    val configId = session.connectionParameters.configId
    val authority = JupyterConnectionSettingsManager.getInstance().getConfig(configId)?.authority
                    ?: error("Cannot find authority for config $configId")
    // Both paths hold a bare name under the authority, so the folder and the zip sit side by side
    // at the server root. The folder name equals the zip name minus ".zip", which matches what
    // os.path.splitext yields in the extraction script.
    val remotePathLibFolder = JupyterRemotePath.parse(authority, remoteLibraryFolderName)
    val remotePathLibZip = JupyterRemotePath.parse(authority, remoteLibraryZipName)

    // Presence of a single marker file counts as installed, so a folder that holds that file is
    // never re-uploaded.
    if (isLibAlreadyExists(session, remotePathLibFolder)) {
      thisLogger().info("Variable view libs is already installed")
      return
    }

    val zipArchive = prepareZipWithLibraries()
    val libraryZipVirtualFile = VfsUtil.findFileByIoFile(zipArchive, true)
                                ?: error("Cannot find virtual file for $zipArchive")
    // The upload must finish before the extraction runs, because the script opens the zip by its
    // path.
    JupyterContentSyncHelper.uploadFileToRemote(libraryZipVirtualFile, remotePathLibZip)
    unzipOnServer(project, virtualFile, remoteLibraryZipName, pathFromRoot)
  }

  private suspend fun unzipOnServer(project: Project, virtualFile: VirtualFile, zipWithHelpersFileName: String, pathFromRoot: String) {
    val zipWithHelpersPath = getZipWithHelpersPath(virtualFile, zipWithHelpersFileName, pathFromRoot)
    val code = """
      def jupyter_extract_zip():
        import zipfile
        import os
        import traceback
        try:
            zip_path = os.path.normpath('$zipWithHelpersPath')
            folder_path = os.path.splitext(zip_path)[0]  # gets 'jupyter_debug'
            with zipfile.ZipFile(zip_path, 'r') as zip_ref:
                zip_ref.extractall(folder_path)
            os.remove(zip_path)
            print("SUCCESS")
        except Exception as e:
            print(f"ERROR: {str(e)}")
            print("Stacktrace:")
            print(traceback.format_exc())
      jupyter_extract_zip()
      del jupyter_extract_zip
      """.trimIndent()
    val executeCommand = executeCommand(project, code, virtualFile)
    // The script prints ERROR and a traceback instead of SUCCESS on failure, so that output ends
    // up in the exception message.
    check(executeCommand.contains("SUCCESS")) { "Cannot extract Pycharm Utils archive on server.\n Output:\n$executeCommand" }
  }

  /**
   * Builds the zip path relative to the notebook's directory. For a remote notebook at
   * "a/b/nb.ipynb" (three name parts) the prefix is "../../", giving "../../<name>.zip".
   * "nb.ipynb" gets no prefix, and non-remote files use the bare name. Parts are char-escaped
   * because the result is embedded in a single-quoted Python string.
   */
  private fun getZipWithHelpersPath(virtualFile: VirtualFile, zipWithHelpersFileName: String, notebookPathFromServerRoot: String): String {
    val escapedZipWithHelpersFileName = StringUtil.escapeCharCharacters(zipWithHelpersFileName)
    val zipWithHelpersPath = if (virtualFile !is JupyterRemoteVirtualFile) {
      escapedZipWithHelpersFileName
    }
    else {
      // The archive lies in the server root, so climb up from the notebook's directory
      val relativePathToNotebook = Path.of(notebookPathFromServerRoot)
      val subDirPrefix = if (relativePathToNotebook.nameCount == 1) "" else "../".repeat(relativePathToNotebook.nameCount - 1)
      StringUtil.escapeCharCharacters(subDirPrefix) + escapedZipWithHelpersFileName
    }
    // Turns backslashes into forward slashes, and normpath on the server then resolves the "../"
    // steps.
    return FileUtil.toSystemIndependentName(zipWithHelpersPath)
  }

  private suspend fun executeCommand(project: Project, code: String, virtualFile: VirtualFile): String {
    val commandExecutor = PythonJupyterVarsCommandExecutor.getInstance(project)

    // The command runs on the IO dispatcher, and its text output is what unzipOnServer searches
    // for SUCCESS.
    return withContext(Dispatchers.IO, PyJupyterRemoteVariablesExecuteCommandExecuteCommandClosure(commandExecutor, code, virtualFile))
  }

  private suspend fun isLibAlreadyExists(session: JupyterNotebookSession, remotePath: JupyterRemotePath): Boolean {
    val remoteLibPathForCheck = remotePath.resolve("pydev_jupyter_plugin.py")
    // Without a contents API the library counts as absent, so setup goes on to upload.
    val contentsApi = remoteLibPathForCheck.fileContentsApi ?: return false
    val fileNode = contentsApi.getFileNode(remoteLibPathForCheck, false)
    return fileNode != null
  }

  private suspend fun prepareZipWithLibraries(): File {
    // The temp file is marked for deletion on JVM exit and uses the versioned name as its prefix.
    val tempZipFile: File = FileUtil.createTempFile(remoteLibName(), ".zip", true)
    val path = tempZipFile.toPath()
    val list = listOf(File(JupyterDebugLibs.getPythonHelper()), File(JupyterDebugLibs.getJupyterHelper()))

    archiveToZipFile(path, list)
    return tempZipFile
  }

  internal suspend fun archiveToZipFile(targetZip: Path, dirsToAdd: List<File>) {
    // Archiving runs on the IO dispatcher, keeping file work off the caller's thread.
    withContext(Dispatchers.IO, PyJupyterRemoteVariablesArchiveToZipFileClosure2(targetZip, dirsToAdd))
  }
}
