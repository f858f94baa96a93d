/*
 * Extension helpers: getFileMetadata and listDirectory call getFileNode with withFileContent false
 * and true, so with TreeCachingFileContentsApi only listDirectory results are stored.
 * renameRemoteFile turns both remote paths into jupyterPath values and hands them to renameFile
 * together with allowDelete.
 */
package com.intellij.jupyter.core.jupyter.connections.filecontentsapi

import com.intellij.jupyter.core.jupyter.connections.client.JupyterClientImpl
import com.intellij.jupyter.core.jupyter.connections.filecontentsapi.model.JupyterFileInfo
import com.intellij.notebooks.core.remote.JupyterRemotePath

suspend fun <F : FileContentsApi> F.getFileMetadata(path: JupyterRemotePath): JupyterFileInfo? {
  return getFileNode(path, false)
}

suspend fun <F : FileContentsApi> F.listDirectory(path: JupyterRemotePath): JupyterFileInfo? {
  return getFileNode(path, true)
}

suspend fun JupyterClientImpl.renameRemoteFile(oldPath: JupyterRemotePath,
                                               newPath: JupyterRemotePath,
                                               allowDelete: Boolean = true): JupyterFileInfo {
  val from = oldPath.jupyterPath
  val to = newPath.jupyterPath
  return renameFile(from, to, allowDelete)
}
