/*
 * A paste command that copies one local file or directory into a remote directory. The task title
 * and paths are computed once, at construction. doExecute picks the directory or file copy of
 * LocalToRemoteCopyStrategy depending on whether the source is a PsiDirectory. An IOException
 * leads to an offer to remove the connection when settings exist for the target's authority, and
 * is rethrown otherwise. A cancellation from the exists handler ends the command without error.
 */
package com.intellij.jupyter.py.ui.remote.providers

import com.intellij.jupyter.core.jupyter.connections.getAnyConnectionSettingsForAuthority
import com.intellij.jupyter.core.jupyter.suggestRemovingConnection
import com.intellij.jupyter.py.JupyterRemoteBundle
import com.intellij.notebooks.core.jupyter.JupyterRemotePath
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiFileSystemItem
import java.io.IOException

internal class SingleLocalFileToRemoteDirCommand(
  project: Project,
  private val newName: String,
  private val sourcePsiItem: PsiFileSystemItem,
  private val targetDirectory: JupyterRemotePath,
) : PasteCommand(project, null) {

  private val sourcePath: String = sourcePsiItem.virtualFile.path
  /**
   * The full remote path of the new item, that is, targetDirectory with newName appended; it is
   * used only in the title.
   */
  private val targetPath: String = targetDirectory.resolve(newName).fullPath
  private val taskTitle: String = JupyterRemoteBundle.message("Jupyter.remote.copying", sourcePath, targetPath)

  /**
   * The strategy is constructed with this command as its argument.
   */
  private val strategy = LocalToRemoteCopyStrategy(this)

  override fun getTaskTitle() = taskTitle

  override fun doExecute() {
    var remotelySuggestRemovingDeadConnection = true
    try {
      if (sourcePsiItem is PsiDirectory) strategy.copyDirectory(sourcePsiItem.virtualFile.toNioPath(), newName, targetDirectory)
      else strategy.copyFile(sourcePsiItem.virtualFile.toNioPath(), newName, targetDirectory)
    }
    catch (e: IOException) {
      // With no connection settings for the authority, the original IOException propagates to the
      // caller.
      val connectionSettings = getAnyConnectionSettingsForAuthority(targetDirectory.authority) ?: throw e
      suggestRemovingConnection(connectionSettings, remotelySuggestRemovingDeadConnection)
      // The exception is logged as a warning only after the removal has been offered.
      JupyterRemoteCopyPasteLog.LOG.warn("Unexpected exception for " + getAnyConnectionSettingsForAuthority(targetDirectory.authority), e)
    }
    catch (e: FileExistsHandler.CopyingCancelException) {
      // do nothing as it's expected behaviour
    }

  }
}
