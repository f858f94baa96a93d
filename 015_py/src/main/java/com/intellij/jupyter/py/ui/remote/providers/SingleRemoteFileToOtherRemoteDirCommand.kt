/*
 * Sets up a paste command that copies one remote node into a remote target directory with
 * RemoteToOtherRemoteCopyStrategy, while the base class decides whether a file or a directory copy
 * runs.
 */
package com.intellij.jupyter.py.ui.remote.providers

import com.intellij.jupyter.py.JupyterRemoteBundle
import com.intellij.jupyter.py.ui.remote.JupyterRemoteNode
import com.intellij.notebooks.core.jupyter.JupyterRemotePath
import com.intellij.openapi.project.Project

internal class SingleRemoteFileToOtherRemoteDirCommand(project: Project,
                                                       newName: String,
                                                       remoteNode: JupyterRemoteNode,
                                                       targetDirectory: JupyterRemotePath)
  : SingleRemoteFileToRemoteDirCommandBase(project, newName, remoteNode, targetDirectory) {

  private val sourcePath = remoteNode.remotePath.fullPath
  /**
   * The directory is resolved with the new name, so the progress title shows the final destination
   * path rather than the bare directory.
   */
  private val targetPath = targetDirectory.resolve(newName).fullPath

  override val taskTitle: String = JupyterRemoteBundle.message("Jupyter.remote.copying", sourcePath, targetPath)
  /**
   * Receives this command during construction; only the base doExecute reads it later.
   */
  override val strategy: RemoteToOtherRemoteCopyStrategy = RemoteToOtherRemoteCopyStrategy(this)

}
