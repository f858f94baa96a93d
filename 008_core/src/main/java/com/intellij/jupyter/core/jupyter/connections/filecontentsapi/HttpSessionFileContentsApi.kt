/*
 * Carries out file operations on a Jupyter server through a Jupyter client. Each method turns a
 * JupyterRemotePath into its jupyterPath and forwards it to one client call; rename is the
 * exception and passes both paths whole. Writes upload bytes as Base64 text in the BASE64 format.
 * Deletion first checks that the server knows the path.
 */
package com.intellij.jupyter.core.jupyter.connections.filecontentsapi

import com.intellij.jupyter.core.jupyter.connections.client.JupyterClientImpl
import com.intellij.jupyter.core.jupyter.connections.filecontentsapi.model.JupyterFileInfo
import com.intellij.jupyter.core.jupyter.connections.filecontentsapi.model.JupyterFsFileFormat
import com.intellij.jupyter.core.jupyter.connections.filecontentsapi.model.JupyterFsFileType
import com.intellij.notebooks.core.remote.JupyterRemotePath
import java.util.Base64

/**
 * HTTP-based FileContentsApi implementation
 */
class HttpSessionFileContentsApi(val client: JupyterClientImpl): FileContentsApi {
  /**
   * A null from the client is returned unchanged to the caller.
   */
  override suspend fun getFileNode(path: JupyterRemotePath, withFileContent: Boolean): JupyterFileInfo? {
    return client.getContent(path.jupyterPath, withFileContent)
  }

  override fun fileWriter(path: JupyterRemotePath): FileWriterOutputStream {
    // This is not a suspend function, so the stream can be created outside a coroutine.
    return FileWriterOutputStreamImpl(client, path)
  }

  override suspend fun writeFileBytes(path: JupyterRemotePath, bytes: ByteArray): JupyterFileInfo {
    // The MIME encoder splits the text into CRLF-separated lines of at most 76 characters, so the
    // uploaded Base64 spans several lines.
    val base64Content = Base64.getMimeEncoder().encodeToString(bytes)

    return client.uploadWithTextContent(
      path.jupyterPath,
      fileType = JupyterFsFileType.FILE,
      textContent = base64Content,
      format = JupyterFsFileFormat.BASE64
    )
  }

  override suspend fun createDirectory(path: JupyterRemotePath): JupyterFileInfo {
    return client.createDirectory(path.jupyterPath)
  }

  override suspend fun delete(path: JupyterRemotePath) {
    // Nothing to delete if the server does not know the path
    val fileContent = client.getContent(path.jupyterPath, content = false)
    if (fileContent == null) return

    client.deleteContent(path.jupyterPath)
  }

  override suspend fun rename(oldPath: JupyterRemotePath, newPath: JupyterRemotePath) : JupyterFileInfo = client.renameRemoteFile(oldPath, newPath)
  override suspend fun copy(originalPath: JupyterRemotePath, targetPath: JupyterRemotePath): JupyterFileInfo {
    return client.copy(originalPath.jupyterPath, targetPath.jupyterPath)
  }
}
