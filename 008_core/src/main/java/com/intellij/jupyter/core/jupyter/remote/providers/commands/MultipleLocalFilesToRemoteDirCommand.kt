/*
 * Pastes a set of local files and directories into one remote Jupyter directory. It runs as a
 * PasteCommand, and its doExecute hands each item to a LocalToRemoteCopyStrategy that holds this
 * command.
 */
package com.intellij.jupyter.core.jupyter.remote.providers.commands

import com.intellij.jupyter.core.jupyter.JupyterRemoteBundle
import com.intellij.jupyter.core.jupyter.remote.providers.strategy.LocalToRemoteCopyStrategy
import com.intellij.notebooks.core.remote.JupyterRemotePath
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiFileSystemItem

class MultipleLocalFilesToRemoteDirCommand(
  project: Project,
  private val sourcePsiItems: Collection<PsiFileSystemItem>,
  private val targetDirectory: JupyterRemotePath,
) : PasteCommand(project) {
  override val taskTitle = JupyterRemoteBundle.message("Jupyter.remote.copying.multiple", targetDirectory.nameOrAuthority)
  /**
   * The strategy is built once, with this command, and is shared by every item in the paste.
   */
  private val strategy = LocalToRemoteCopyStrategy(this)

  override suspend fun doExecute() {
    sourcePsiItems.forEach {
      // Directories go to copyDirectory and everything else to copyFile. Each gets the item's
      // local NIO path and its own name, in collection order.
      if (it is PsiDirectory) {
        strategy.copyDirectory(it.virtualFile.toNioPath(), it.name, targetDirectory)
      }
      else {
        strategy.copyFile(it.virtualFile.toNioPath(), it.name, targetDirectory)
      }
    }
  }
}
