/*
 * Gives the shared base a RemoteToOtherRemoteCopyStrategy and a progress title, and the base's
 * doExecute does the dispatch by node kind.
 */
package com.intellij.jupyter.core.jupyter.remote.providers.commands

import com.intellij.jupyter.core.jupyter.JupyterRemoteBundle
import com.intellij.jupyter.core.jupyter.remote.projectView.node.JupyterRemoteNode
import com.intellij.jupyter.core.jupyter.remote.providers.strategy.RemoteToOtherRemoteCopyStrategy
import com.intellij.notebooks.core.remote.JupyterRemotePath
import com.intellij.openapi.project.Project

/**
 * Copies a single remote file or directory into a directory on another remote.
 */
class SingleRemoteFileToOtherRemoteDirCommand(
  project: Project,
  newName: String,
  remoteNode: JupyterRemoteNode,
  targetDirectory: JupyterRemotePath,
) : SingleRemoteFileToRemoteDirCommandBase(project, newName, remoteNode, targetDirectory) {

  private val sourcePath = remoteNode.remotePath.fullPath
  /**
   * Title only; the base class passes targetDirectory and newName to the strategy.
   */
  private val targetPath = targetDirectory.resolve(newName).fullPath

  override val taskTitle: String = JupyterRemoteBundle.message("Jupyter.remote.copying", sourcePath, targetPath)

  /**
   * Built with this command as its file-exists handler. The base reads it only in doExecute, after
   * construction, so it is never seen unset.
   */
  override val strategy: RemoteToOtherRemoteCopyStrategy = RemoteToOtherRemoteCopyStrategy(this)

}
