/*
 * Connects remote Jupyter project-view selections to the IDE's copy and paste actions. Copy stores
 * the selected remote nodes in JupyterRemoteCopyPasteManager. Paste builds a command with
 * PasteCommandFactory and runs it in the Jupyter filesystem coroutine scope. Cut is hidden and
 * disabled.
 */
package com.intellij.jupyter.core.jupyter.remote.providers

import com.intellij.ide.CopyProvider
import com.intellij.ide.CutProvider
import com.intellij.ide.PasteProvider
import com.intellij.ide.PsiCopyPasteManager
import com.intellij.jupyter.core.jupyter.remote.projectView.node.JupyterRemoteLoadingNode
import com.intellij.jupyter.core.jupyter.remote.projectView.node.JupyterRemoteNode
import com.intellij.jupyter.core.jupyter.remote.vfs.utils.JupyterFsCoroutineScope
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.components.service
import com.intellij.pom.Navigatable
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiFile

import kotlinx.coroutines.launch

internal class JupyterRemoteCopyPasteProvider : CopyProvider, CutProvider, PasteProvider {
  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  override fun performCopy(dataContext: DataContext) {
    val selectedNodes = getSelectedItems(dataContext) ?: return
    if (!isValid(selectedNodes)) return

    // The cast succeeds because isValid has already accepted every element. Setting remoteItems
    // also drops the latest clipboard entry.
    val nodes = selectedNodes.map { it as JupyterRemoteNode }
    JupyterRemoteCopyPasteManager.getInstance().remoteItems = nodes
  }

  override fun isCopyEnabled(dataContext: DataContext): Boolean {
    val selectedNodes = getSelectedItems(dataContext) ?: return false
    return isValid(selectedNodes)
  }

  override fun isCopyVisible(dataContext: DataContext): Boolean {
    return true
  }

  override fun performCut(dataContext: DataContext) {}

  override fun isCutEnabled(dataContext: DataContext): Boolean {
    return false
  }

  override fun isCutVisible(dataContext: DataContext): Boolean {
    return false
  }

  override fun performPaste(dataContext: DataContext) {
    val project = dataContext.getData(CommonDataKeys.PROJECT) ?: return
    // The paste runs in a launched coroutine, so this method returns before it finishes. A null
    // command means nothing is pasted.
    service<JupyterFsCoroutineScope>().launch {
      PasteCommandFactory(project, dataContext)
        .createPasteCommand()
        ?.run()
    }
  }

  override fun isPastePossible(dataContext: DataContext): Boolean {
    // Local PSI elements take priority. If the first one is not a file or directory, paste is
    // refused and copied remote nodes are not considered. A file or directory also needs a remote
    // target node in the context.
    val localFiles = PsiCopyPasteManager.getInstance().getElements(BooleanArray(1))?.firstOrNull()
    if (localFiles != null) return (localFiles is PsiFile
                                    || localFiles is PsiDirectory)
                                   && dataContext.getRemoteTargetNode() != null

    return JupyterRemoteCopyPasteManager.getInstance().remoteItems != null
  }

  override fun isPasteEnabled(dataContext: DataContext): Boolean {
    return isPastePossible(dataContext)
  }

  private fun getSelectedItems(dataContext: DataContext): Array<Navigatable>? {
    return dataContext.getData(CommonDataKeys.NAVIGATABLE_ARRAY)
  }

  /**
   * Loading placeholders are rejected. An empty selection passes, because all() is true on an
   * empty array.
   */
  private fun isValid(nodes: Array<out Any>): Boolean {
    return nodes.all { it is JupyterRemoteNode && it !is JupyterRemoteLoadingNode }
  }
}
