/*
 * Sets up a paste command that copies one remote node into a remote target directory with
 * RemoteToSameRemoteCopyStrategy, while the base class picks the file or directory copy.
 */
package com.intellij.jupyter.py.ui.remote.providers

import com.intellij.jupyter.py.JupyterRemoteBundle
import com.intellij.jupyter.py.ui.remote.JupyterRemoteNode
import com.intellij.notebooks.core.jupyter.JupyterRemotePath
import com.intellij.openapi.project.Project

internal class SingleRemoteFileToSameRemoteDirCommand(project: Project,
                                                       newName: String,
                                                       remoteNode: JupyterRemoteNode,
                                                       targetDirectory: JupyterRemotePath)
  : SingleRemoteFileToRemoteDirCommandBase(project, newName, remoteNode, targetDirectory) {

  private val sourcePath = remoteNode.remotePath.fullPath
  /**
   * Resolved with the new name, so the progress title names the resulting path, not just the
   * directory.
   */
  private val targetPath = targetDirectory.resolve(newName).fullPath

  override val taskTitle: String = JupyterRemoteBundle.message("Jupyter.remote.copying", sourcePath, targetPath)
  /**
   * Built with this command as its argument and read only when the base doExecute runs.
   */
  override val strategy: RemoteToSameRemoteCopyStrategy = RemoteToSameRemoteCopyStrategy(this)

}
