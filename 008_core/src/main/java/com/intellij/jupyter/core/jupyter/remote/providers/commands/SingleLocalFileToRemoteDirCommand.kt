/*
 * Copies one local file or directory into a remote directory under newName. doExecute sends
 * PsiDirectory items to the strategy's copyDirectory and everything else to copyFile, both with
 * the item's local NIO path.
 */
package com.intellij.jupyter.core.jupyter.remote.providers.commands

import com.intellij.jupyter.core.jupyter.JupyterRemoteBundle
import com.intellij.jupyter.core.jupyter.remote.providers.strategy.LocalToRemoteCopyStrategy
import com.intellij.notebooks.core.remote.JupyterRemotePath
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiFileSystemItem

class SingleLocalFileToRemoteDirCommand(
  project: Project,
  private val newName: String,
  private val sourcePsiItem: PsiFileSystemItem,
  private val targetDirectory: JupyterRemotePath
) : PasteCommand(project) {
  private val sourcePath = sourcePsiItem.virtualFile.path
  /**
   * Used only to build the progress title; the copy itself gets targetDirectory and newName
   * separately.
   */
  private val targetPath = targetDirectory.resolve(newName).fullPath

  override val taskTitle: String = JupyterRemoteBundle.message("Jupyter.remote.copying", sourcePath, targetPath)

  private val strategy = LocalToRemoteCopyStrategy(this)

  override suspend fun doExecute() {
    if (sourcePsiItem is PsiDirectory) {
      val path = sourcePsiItem.virtualFile.toNioPath()
      strategy.copyDirectory(path, newName, targetDirectory)
    }
    else {
      strategy.copyFile(sourcePsiItem.virtualFile.toNioPath(), newName, targetDirectory)
    }
  }
}
