/*
 * Builds the paste command that copies one remote file into a directory on the same remote,
 * optionally under a new name. It computes both full paths once at construction to fill the
 * progress title and hands itself to a same-remote copy strategy that does the actual transfer.
 */
package com.intellij.jupyter.core.jupyter.remote.providers.commands

import com.intellij.jupyter.core.jupyter.JupyterRemoteBundle
import com.intellij.jupyter.core.jupyter.remote.projectView.node.JupyterRemoteNode
import com.intellij.jupyter.core.jupyter.remote.providers.strategy.RemoteToSameRemoteCopyStrategy
import com.intellij.notebooks.core.remote.JupyterRemotePath
import com.intellij.openapi.project.Project

internal class SingleRemoteFileToSameRemoteDirCommand(project: Project,
                                                      newName: String,
                                                      remoteNode: JupyterRemoteNode,
                                                      targetDirectory: JupyterRemotePath
) : SingleRemoteFileToRemoteDirCommandBase(project, newName, remoteNode, targetDirectory) {
  private val sourcePath = remoteNode.remotePath.fullPath
  /**
   * The name is resolved inside the target directory, so a node pasted with a different newName
   * lands as a renamed copy beside its siblings.
   */
  private val targetPath = targetDirectory.resolve(newName).fullPath
  override val taskTitle: String = JupyterRemoteBundle.message("Jupyter.remote.copying", sourcePath, targetPath)
  /**
   * The strategy receives this command, so it is created last, after the paths and title it may
   * read are set.
   */
  override val strategy = RemoteToSameRemoteCopyStrategy(this)
}
