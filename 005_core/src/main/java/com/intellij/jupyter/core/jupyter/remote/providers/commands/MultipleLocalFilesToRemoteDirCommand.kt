/*
 * Pastes local PSI files and directories into one remote directory, passing each item in turn to a
 * local-to-remote copy strategy that is built with this command.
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

  private val strategy = LocalToRemoteCopyStrategy(this)

  override suspend fun doExecute() {

    for (sourcePsiItem in sourcePsiItems) {
      // Any item that is not a PsiDirectory is copied as a file; both branches keep the item's own
      // PSI name under the target directory.
      if (sourcePsiItem is PsiDirectory) {
        strategy.copyDirectory(sourcePsiItem.virtualFile.toNioPath(), sourcePsiItem.name, targetDirectory)
      }
      else {
        strategy.copyFile(sourcePsiItem.virtualFile.toNioPath(), sourcePsiItem.name, targetDirectory)
      }
    }
  }
}
