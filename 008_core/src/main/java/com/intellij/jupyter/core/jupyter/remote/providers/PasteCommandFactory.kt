/*
 * Builds the command for a paste action in a project view that mixes local files with remote
 * Jupyter file-system nodes. createPasteCommand first resolves a remote target directory from the
 * data context. With no remote target it takes the remote-to-local branch. With a remote target
 * but no copied remote items it pastes local PSI items to the remote directory. Otherwise it
 * compares authorities to pick a same-remote or other-remote command. Every branch asks for a new
 * name only when exactly one item is pasted, and returns null when the user cancels or the items
 * do not fit the branch.
 */
package com.intellij.jupyter.core.jupyter.remote.providers

import com.intellij.ide.PsiCopyPasteManager
import com.intellij.jupyter.core.jupyter.remote.projectView.node.JupyterRemoteDirectoryNode
import com.intellij.jupyter.core.jupyter.remote.projectView.node.JupyterRemoteFileNode
import com.intellij.jupyter.core.jupyter.remote.projectView.node.JupyterRemoteLoadingNode
import com.intellij.jupyter.core.jupyter.remote.projectView.node.JupyterRemoteNotLoadedNode
import com.intellij.jupyter.core.jupyter.remote.providers.commands.MultipleLocalFilesToRemoteDirCommand
import com.intellij.jupyter.core.jupyter.remote.providers.commands.MultipleRemoteFilesToOtherRemoteDirCommand
import com.intellij.jupyter.core.jupyter.remote.providers.commands.MultipleRemoteFilesToSameRemoteDirCommand
import com.intellij.jupyter.core.jupyter.remote.providers.commands.MultipleRemoteItemsToLocalDirCommand
import com.intellij.jupyter.core.jupyter.remote.providers.commands.PasteCommand
import com.intellij.jupyter.core.jupyter.remote.providers.commands.SingleLocalFileToRemoteDirCommand
import com.intellij.jupyter.core.jupyter.remote.providers.commands.SingleRemoteFileToOtherRemoteDirCommand
import com.intellij.jupyter.core.jupyter.remote.providers.commands.SingleRemoteFileToSameRemoteDirCommand
import com.intellij.jupyter.core.jupyter.remote.providers.commands.SingleRemoteItemToLocalDirCommand
import com.intellij.jupyter.core.jupyter.remote.ui.JupyterRfsCopyAskDialog
import com.intellij.notebooks.core.remote.JupyterRemotePath
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.writeIntentReadAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsSafe
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiFileSystemItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PasteCommandFactory(private val project: Project, private val dataContext: DataContext) {

  suspend fun createPasteCommand(): PasteCommand? {
    // A null here means the selection is not a usable remote node, including loading and
    // not-loaded nodes, so the target is treated as local.
    val remoteTargetDirectory = getRemoteTargetDirectory(dataContext) ?: return handleRemoteToLocalCase()

    val remoteSourceItems = JupyterRemoteCopyPasteManager.getInstance().remoteItems ?: return handleLocalToRemoteCase(remoteTargetDirectory)

    // check if remote source and target share the same authority
    return if (remoteSourceItems.first().remotePath.authority == remoteTargetDirectory.authority) {
      // Only the first copied item's authority is compared, so the whole clipboard follows that
      // item's case.
      handleRemoteToSameRemoteCase(remoteTargetDirectory)
    } else {
      handleRemoteToOtherRemoteCase(remoteTargetDirectory)
    }
  }

  private suspend fun handleLocalToRemoteCase(remoteTargetDirectory: JupyterRemotePath): PasteCommand? {
    // The one-element array receives a flag from the copy-paste manager and is not read
    // afterwards.
    val itemsToPaste = PsiCopyPasteManager.getInstance().getElements(BooleanArray(1)) ?: return null

    if (itemsToPaste.size == 1) {
      // A single element that is not a file system item gives no command rather than falling
      // through to the multi-item path.
      val item = itemsToPaste.first() as? PsiFileSystemItem ?: return null
      val newName = askNewName(project, item.name, item.virtualFile.path, remoteTargetDirectory.fullPath) ?: return null
      return SingleLocalFileToRemoteDirCommand(project, newName, item, remoteTargetDirectory)
    }

    // if one or more elements are not file system items, return
    val fileSystemItems = itemsToPaste.mapNotNullTo(mutableListOf(), { it as? PsiFileSystemItem })
    // Multiple items are all-or-nothing: with three elements of which one is not a file system
    // item, 2 != 3 and null is returned.
    if (fileSystemItems.size != itemsToPaste.size) {
      return null
    }

    return MultipleLocalFilesToRemoteDirCommand(project, fileSystemItems, remoteTargetDirectory)
  }

  private suspend fun handleRemoteToSameRemoteCase(remoteTargetDirectory: JupyterRemotePath): PasteCommand? {
    val itemsToPaste = JupyterRemoteCopyPasteManager.getInstance().remoteItems ?: return null

    if (itemsToPaste.size == 1) {
      val remoteNode = itemsToPaste.first()
      // The rename dialog starts from the source's own name and shows both source and target
      // paths.
      val newName = askNewName(project, remoteNode.remotePath.name!!, remoteNode.remotePath.fullPath, remoteTargetDirectory.fullPath) ?: return null
      return SingleRemoteFileToSameRemoteDirCommand(project, newName, remoteNode, remoteTargetDirectory)
    }
    // Several items keep their own names, and no dialog is shown for them.
    return MultipleRemoteFilesToSameRemoteDirCommand(project, itemsToPaste, remoteTargetDirectory)
  }

  private suspend fun handleRemoteToOtherRemoteCase(remoteTargetDirectory: JupyterRemotePath): PasteCommand? {
    val itemsToPaste = JupyterRemoteCopyPasteManager.getInstance().remoteItems ?: return null

    if (itemsToPaste.size == 1) {
      val remoteNode = itemsToPaste.first()
      val newName = askNewName(project, remoteNode.remotePath.name!!, remoteNode.remotePath.fullPath, remoteTargetDirectory.fullPath) ?: return null
      return SingleRemoteFileToOtherRemoteDirCommand(project, newName, remoteNode, remoteTargetDirectory)
    }
    return MultipleRemoteFilesToOtherRemoteDirCommand(project, itemsToPaste, remoteTargetDirectory)
  }

  private suspend fun handleRemoteToLocalCase(): PasteCommand? {
    val targetPsiElement = dataContext.getData(LangDataKeys.PASTE_TARGET_PSI_ELEMENT)
    // Pasting onto a local file targets its parent directory; a target that is neither a directory
    // nor inside one yields null.
    val pasteTarget = when (targetPsiElement) {
      is PsiDirectory -> targetPsiElement
      else -> targetPsiElement?.parent as? PsiDirectory
    } ?: return null

    // Even with a valid local target, having no copied remote items yields no command.
    val itemsToPaste = JupyterRemoteCopyPasteManager.getInstance().remoteItems ?: return null

    if (itemsToPaste.size == 1) {
      val remoteNode = itemsToPaste.first()
      val newName = askNewName(project, remoteNode.remotePath.name!!, remoteNode.remotePath.fullPath, pasteTarget.virtualFile.path) ?: return null
      return SingleRemoteItemToLocalDirCommand(project, newName, remoteNode, pasteTarget)
    }

    return MultipleRemoteItemsToLocalDirCommand(project, itemsToPaste, pasteTarget)
  }

  private suspend fun askNewName(project: Project, @NlsSafe originalName: String, @NlsSafe originalPath: String, @NlsSafe targetDirectory: String): String? {
    // In unit test mode no dialog can be shown, so the original name is kept as the new name.
    if (ApplicationManager.getApplication().isUnitTestMode) {
      return originalName
    }

    // The modal dialog is created and shown on the EDT inside a write-intent read action. OK
    // returns the edited name; cancel returns null, which every caller turns into no command.
    return withContext(Dispatchers.EDT) {
      writeIntentReadAction {
        val dialog = JupyterRfsCopyAskDialog(project, originalName, originalPath, targetDirectory)
        if (dialog.showAndGet()) dialog.model.newName else null
      }
    }
  }

  private fun getRemoteTargetDirectory(dataContext: DataContext): JupyterRemotePath? {
    val remoteTarget = dataContext.getRemoteTargetNode() ?: return null
    // Pasting onto a remote file targets the directory node that contains it, while loading and
    // not-loaded nodes give no remote target.
    val targetNode = when (remoteTarget) {
      is JupyterRemoteDirectoryNode -> remoteTarget
      is JupyterRemoteFileNode -> remoteTarget.parent as JupyterRemoteDirectoryNode
      is JupyterRemoteLoadingNode -> null
      is JupyterRemoteNotLoadedNode -> null
    }
    return targetNode?.remotePath
  }
}
