/*
 * Provides helpers for the remote copy commands. They read the remote node a paste targets from a
 * data context, create a remote directory through the file contents API, and fetch a remote entry
 * with a model type guessed from its extension. Server errors during directory creation become an
 * IncorrectOperationException carrying a user-facing message.
 */
package com.intellij.jupyter.py.ui.remote.providers

import com.intellij.core.CoreBundle
import com.intellij.jupyter.core.jupyter.connections.filecontentsapi.ContentsApiModel
import com.intellij.jupyter.core.jupyter.connections.filecontentsapi.DirectoryModel
import com.intellij.jupyter.core.jupyter.connections.filecontentsapi.FileModel
import com.intellij.jupyter.core.jupyter.connections.filecontentsapi.NotebookModel
import com.intellij.jupyter.core.jupyter.connections.http.JupyterRestClientErrorResponseException
import com.intellij.jupyter.core.jupyter.connections.http.JupyterRestClientException
import com.intellij.jupyter.py.JupyterRemoteBundle
import com.intellij.jupyter.py.remote.SuggestedKind
import com.intellij.jupyter.py.remote.suggestedKind
import com.intellij.jupyter.py.remote.vfs.getFileContentsApi
import com.intellij.jupyter.py.ui.remote.JupyterRemoteLoadingNode
import com.intellij.jupyter.py.ui.remote.JupyterRemoteNode
import com.intellij.notebooks.core.jupyter.JupyterRemotePath
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.util.IncorrectOperationException

/**
 * Returns null when the navigatable is a loading node or is not a remote node at all.
 */
internal fun DataContext.getRemoteTargetNode(): JupyterRemoteNode? =
  when (val target = getData(CommonDataKeys.NAVIGATABLE)) {
    is JupyterRemoteLoadingNode -> null
    else -> target as? JupyterRemoteNode
  }

/**
 * Returns null when the path has no file contents API; a server error response is rethrown as
 * IncorrectOperationException.
 */
internal fun createRemoteDirectory(remoteDirPath: JupyterRemotePath): DirectoryModel? {
  return try {
    remoteDirPath.getFileContentsApi()?.createDirectory(remoteDirPath.jupyterPath)
  }
  catch (e: JupyterRestClientErrorResponseException) {
    // A server message containing "Not a directory:" is reported as the file already existing; any
    // other error gets the generic cannot-create-target message.
    val errMsg =
      if (e.message?.contains("Not a directory:") == true) CoreBundle.message("file.already.exists.error", remoteDirPath.fullPath)
      else JupyterRemoteBundle.message("Jupyter.remote.unable.to.create.target.dir", remoteDirPath.fullPath)

    throw IncorrectOperationException(errMsg)
  }
}

/**
 * Returns null when no file contents API is available for this path.
 */
internal fun JupyterRemotePath.getFileNodeLookingOnExtension(): ContentsApiModel? {
  val fileContentsApi = getFileContentsApi() ?: return null
  val suggestedKind = this.suggestedKind()
  // With no suggested kind, the generic ContentsApiModel type is requested from the start, so the
  // retry below can never apply.
  val type = when (suggestedKind) {
    null -> ContentsApiModel::class.java
    SuggestedKind.NOTEBOOK -> NotebookModel::class.java
    SuggestedKind.FILE -> FileModel::class.java
  }
  return try {
    // For example, a 400 response to a NotebookModel request leads to one more request with
    // ContentsApiModel. A 400 for ContentsApiModel itself, or any other status code, is rethrown
    // unchanged.
    fileContentsApi.getFileNode(jupyterPath, recursive = true, type)
  }
  catch (err: JupyterRestClientException) {
    // The server rejected the type guessed from the extension; retry with the generic model
    if (err.code == 400 && type != ContentsApiModel::class.java) {
      fileContentsApi.getFileNode(jupyterPath, recursive = true, ContentsApiModel::class.java)
    }
    else throw err
  }
}
