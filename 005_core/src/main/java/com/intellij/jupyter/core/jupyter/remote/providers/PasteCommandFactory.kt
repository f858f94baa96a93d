/*
 * Builds the paste command for a paste in a project view that shows remote Jupyter files, or
 * returns null when nothing fits. createPasteCommand picks one of four cases: remote to local,
 * local to remote, remote to the same remote, and remote to another remote. It decides by two
 * checks: whether the data context resolves to a remote target directory, and whether
 * JupyterRemoteCopyPasteManager holds remote items. With a single source item, each case first
 * asks for a new name through askNewName, and a cancelled prompt yields null. Multiple items skip
 * the prompt.
 */
package com.intellij.jupyter.core.jupyter.remote.providers

import com.intellij.ide.PsiCopyPasteManager
import com.intellij.jupyter.core.jupyter.remote.projectView.node.JupyterRemoteDirectoryNode
import com.intellij.jupyter.core.jupyter.remote.projectView.node.JupyterRemoteFileNode
import com.intellij.jupyter.core.jupyter.remote.projectView.node.JupyterRemoteLoadingNode
import com.intellij.jupyter.core.jupyter.remote.projectView.node.JupyterRemoteNode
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
import com.intellij.notebooks.core.remote.JupyterRemotePath
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsSafe
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiFileSystemItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PasteCommandFactory(private val project: Project, private val dataContext: DataContext) {
  suspend fun createPasteCommand(): PasteCommand? {
    val remoteTargetDir: JupyterRemotePath? = getRemoteTargetDirectory(dataContext)
    // No remote target directory means the paste goes to a local directory, so the remote
    // clipboard is the only source considered there.
    if (remoteTargetDir == null) return handleRemoteToLocalCase()

    val remoteSourceItems = JupyterRemoteCopyPasteManager.getInstance().remoteItems
    // With a remote target but no remote items, the source must come from the IDE's ordinary PSI
    // clipboard.
    if (remoteSourceItems == null) return handleLocalToRemoteCase(remoteTargetDir)

    // Only the first item's authority is compared, so the whole selection is classed by it; for
    // example, a first item and a target that both have authority "hostA" give the same-remote
    // case.
    return if ((remoteSourceItems.first() as JupyterRemoteNode).remotePath.authority == remoteTargetDir.authority) handleRemoteToSameRemoteCase(remoteTargetDir)
    else handleRemoteToOtherRemoteCase(remoteTargetDir)
  }

  private suspend fun handleLocalToRemoteCase(remoteTargetDir: JupyterRemotePath): PasteCommand? {
    // The one-element array only serves as an out-parameter for the call, and its value is not
    // read afterwards.
    val localSource = PsiCopyPasteManager.getInstance().getElements(BooleanArray(1)) ?: return null
    return if (localSource.size == 1) {
      // A lone clipboard element that is not a file system item produces no command.
      val localItem = localSource.first() as? PsiFileSystemItem ?: return null
      // The prompt is shown the local source path and the remote target's full path; returning
      // null here aborts the paste.
      val newName = askNewName(project, localItem.name, localItem.virtualFile.path,
                               remoteTargetDir.fullPath) ?: return null
      SingleLocalFileToRemoteDirCommand(project, newName, localItem, remoteTargetDir)
    }
    else {
      val localSourceItems = localSource.mapNotNull { it as? PsiFileSystemItem }
      // All or nothing: if any element is not a file system item, the whole paste is refused
      // rather than done partially.
      if (localSourceItems.size != localSource.size) return null
      MultipleLocalFilesToRemoteDirCommand(project, localSourceItems, remoteTargetDir)
    }
  }

  private suspend fun handleRemoteToSameRemoteCase(remoteTargetDir: JupyterRemotePath): PasteCommand? {
    // The remote items are read again here, so a clipboard emptied in the meantime yields null.
    val remoteSource = JupyterRemoteCopyPasteManager.getInstance().remoteItems ?: return null
    return if (remoteSource.size == 1) {
      val remoteItem = remoteSource.first() as JupyterRemoteNode
      // The prompt is seeded with the remote item's own name.
      val newName = askNewName(project, remoteItem.remotePath.name!!, remoteItem.remotePath.fullPath,
                               remoteTargetDir.fullPath) ?: return null
      SingleRemoteFileToSameRemoteDirCommand(project, newName, remoteItem, remoteTargetDir)
    }
    else {
      // Several items keep their names; no prompt is shown.
      MultipleRemoteFilesToSameRemoteDirCommand(project, remoteSource, remoteTargetDir)
    }
  }

  private suspend fun handleRemoteToOtherRemoteCase(remoteTargetDir: JupyterRemotePath): PasteCommand? {
    val remoteSource = JupyterRemoteCopyPasteManager.getInstance().remoteItems ?: return null
    return if (remoteSource.size == 1) {
      val remoteItem = remoteSource.first() as JupyterRemoteNode
      val newName = askNewName(project, remoteItem.remotePath.name!!, remoteItem.remotePath.fullPath,
                               remoteTargetDir.fullPath) ?: return null
      // Differs from the same-remote case only in the command type built.
      SingleRemoteFileToOtherRemoteDirCommand(project, newName, remoteItem, remoteTargetDir)
    }
    else {
      MultipleRemoteFilesToOtherRemoteDirCommand(project, remoteSource, remoteTargetDir)
    }
  }

  private suspend fun handleRemoteToLocalCase(): PasteCommand? {
    val targetPsi = dataContext.getData(LangDataKeys.PASTE_TARGET_PSI_ELEMENT)
    // Pasting onto a file targets its containing directory; any other element without a directory
    // parent yields null.
    val targetDir = when (targetPsi) {
      is PsiDirectory -> targetPsi
      else -> targetPsi?.parent as? PsiDirectory
    } ?: return null

    // Without remote items there is nothing for this factory to paste locally, since a
    // local-to-local paste is not built here.
    val remoteSource = JupyterRemoteCopyPasteManager.getInstance().remoteItems ?: return null
    return if (remoteSource.size == 1) {
      val remoteItem = remoteSource.first() as JupyterRemoteNode
      val newName = askNewName(project, remoteItem.remotePath.name!!, remoteItem.remotePath.fullPath,
                               targetDir.virtualFile.path) ?: return null
      SingleRemoteItemToLocalDirCommand(project, newName, remoteItem, targetDir)
    }
    else {
      MultipleRemoteItemsToLocalDirCommand(project, remoteSource, targetDir)
    }
  }

  /**
   * Returns the name the user chose, or null on cancel, which every caller turns into a null
   * command.
   */
  internal suspend fun askNewName(project: Project,
                                  @NlsSafe originalName: String,
                                  @NlsSafe originalPath: String,
                                  @NlsSafe targetDirectory: String): String? {
    // In unit test mode, just return the original name.
    if (ApplicationManager.getApplication().isUnitTestMode) {
      return originalName
    }
    // The dialog block runs on the event dispatch thread, where UI must be shown, and the calling
    // coroutine suspends until it returns.
    return withContext(Dispatchers.EDT,
                       PasteCommandFactoryAskNewNameClosure2(project, originalName, originalPath, targetDirectory))
  }

  private fun getRemoteTargetDirectory(dataContext: DataContext): JupyterRemotePath? {
    val nodeContent = getRemoteTargetNode(dataContext) ?: return null
    // A file node resolves to its parent directory. Loading and not-loaded nodes give null, so
    // createPasteCommand then falls back to the remote-to-local case.
    val directoryNode = when (nodeContent) {
      is JupyterRemoteDirectoryNode -> nodeContent
      is JupyterRemoteFileNode -> nodeContent.parent as JupyterRemoteDirectoryNode
      is JupyterRemoteLoadingNode -> null
      is JupyterRemoteNotLoadedNode -> null
    }

    return directoryNode?.remotePath
  }
}
