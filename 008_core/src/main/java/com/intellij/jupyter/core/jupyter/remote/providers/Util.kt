/*
 * Helpers for remote Jupyter file work: picking the remote project-view node a data context points
 * to, creating a remote directory, and fetching a file node for a path. The last two go through
 * the path's fileContentsApi and return null when the path has none. Directory creation turns REST
 * error responses into IncorrectOperationException with a message for the user.
 */
package com.intellij.jupyter.core.jupyter.remote.providers

import com.intellij.core.CoreBundle
import com.intellij.jupyter.core.jupyter.JupyterRemoteBundle
import com.intellij.jupyter.core.jupyter.connections.filecontentsapi.model.JupyterFileInfo
import com.intellij.jupyter.core.jupyter.connections.http.JupyterRestClientErrorResponseException
import com.intellij.jupyter.core.jupyter.remote.projectView.node.JupyterRemoteLoadingNode
import com.intellij.jupyter.core.jupyter.remote.projectView.node.JupyterRemoteNode
import com.intellij.jupyter.core.jupyter.remote.vfs.utils.fileContentsApi
import com.intellij.notebooks.core.remote.JupyterRemotePath
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.util.IncorrectOperationException

fun DataContext.getRemoteTargetNode(): JupyterRemoteNode? {
  val target = getData(CommonDataKeys.NAVIGATABLE)
  // The loading-node branch comes first, so a placeholder node yields null instead of being caught
  // by the general JupyterRemoteNode branch. Any other navigatable also yields null.
  return when (target) {
    is JupyterRemoteLoadingNode -> null
    is JupyterRemoteNode -> target
    else -> null
  }
}

suspend fun createRemoteDirectory(remoteDirPath: JupyterRemotePath): JupyterFileInfo? {
  try {
    // With no file contents API for this path, nothing is created and the caller gets null rather
    // than an exception.
    val api = remoteDirPath.fileContentsApi ?: return null
    return api.createDirectory(remoteDirPath)
  }
  catch (e: JupyterRestClientErrorResponseException) {
    // The server reports this when a file already occupies the target path
    if (e.message!!.contains("Not a directory:")) {
      throw IncorrectOperationException(CoreBundle.message("file.already.exists.error", remoteDirPath.fullPath))
    }
    else {
      // Every other server error becomes a generic "unable to create" message naming the full
      // target path.
      throw IncorrectOperationException(JupyterRemoteBundle.message("Jupyter.remote.unable.to.create.target.dir", remoteDirPath.fullPath))
    }
  }
}

suspend fun JupyterRemotePath.getFileNodeLookingOnExtension(): JupyterFileInfo? {
  // This returns null when the path has no API. Otherwise it asks getFileNode for the node,
  // passing true as its second argument.
  val api = this.fileContentsApi ?: return null
  return api.getFileNode(this, true)
}
