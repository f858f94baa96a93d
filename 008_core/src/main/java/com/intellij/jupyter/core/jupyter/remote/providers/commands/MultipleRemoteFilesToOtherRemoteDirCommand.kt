/*
 * Remote-to-remote paste that reuses the per-item loop of
 * MultipleRemoteFilesToRemoteDirCommandBase. It only adds a task title naming the target directory
 * and plugs in RemoteToOtherRemoteCopyStrategy.
 */
package com.intellij.jupyter.core.jupyter.remote.providers.commands

import com.intellij.jupyter.core.jupyter.JupyterRemoteBundle
import com.intellij.jupyter.core.jupyter.remote.projectView.node.JupyterRemoteNode
import com.intellij.jupyter.core.jupyter.remote.providers.strategy.RemoteToOtherRemoteCopyStrategy
import com.intellij.notebooks.core.remote.JupyterRemotePath
import com.intellij.openapi.project.Project

class MultipleRemoteFilesToOtherRemoteDirCommand(
  project: Project,
  itemsToPaste: Collection<JupyterRemoteNode>,
  remoteTargetDirectory: JupyterRemotePath,
) : MultipleRemoteFilesToRemoteDirCommandBase(project, itemsToPaste, remoteTargetDirectory) {
  override val taskTitle = JupyterRemoteBundle.message("Jupyter.remote.copying.multiple", remoteTargetDirectory.nameOrAuthority)
  /**
   * This supplies the base class's abstract strategy, which doExecute uses for every file and
   * directory item.
   */
  override val strategy = RemoteToOtherRemoteCopyStrategy(this)
}
