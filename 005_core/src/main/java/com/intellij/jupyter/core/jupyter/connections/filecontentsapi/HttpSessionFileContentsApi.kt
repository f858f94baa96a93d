/*
 * Carries out file operations against a Jupyter server by converting each remote path to its
 * Jupyter path and passing it to the matching client call. Streamed writes go through
 * FileWriterOutputStreamImpl. writeFileBytes sends the whole array as one base64 upload. rename
 * uses the same renameRemoteFile helper as the stream's close.
 */
package com.intellij.jupyter.core.jupyter.connections.filecontentsapi

import com.intellij.jupyter.core.jupyter.connections.client.JupyterClientImpl
import com.intellij.jupyter.core.jupyter.connections.filecontentsapi.model.JupyterFileInfo
import com.intellij.jupyter.core.jupyter.connections.filecontentsapi.model.JupyterFsFileFormat
import com.intellij.jupyter.core.jupyter.connections.filecontentsapi.model.JupyterFsFileType
import com.intellij.notebooks.core.remote.JupyterRemotePath
import java.util.Base64

internal class HttpSessionFileContentsApi(
  val client: JupyterClientImpl
) : FileContentsApi {
  override suspend fun getFileNode(path: JupyterRemotePath, withFileContent: Boolean): JupyterFileInfo? {
    return client.getContent(path.jupyterPath, withFileContent)
  }

  override fun fileWriter(path: JupyterRemotePath): FileWriterOutputStream {
    return FileWriterOutputStreamImpl(client, path)
  }

  override suspend fun writeFileBytes(path: JupyterRemotePath, bytes: ByteArray): JupyterFileInfo? {
    // Unlike the stream, this uses the default MIME encoder, which breaks lines every 76
    // characters with CRLF, and passes no chunk number.
    return client.uploadWithTextContent(
      path.jupyterPath,
      JupyterFsFileType.FILE,
      Base64.getMimeEncoder().encodeToString(bytes),
      JupyterFsFileFormat.BASE64
    )
  }

  override suspend fun createDirectory(path: JupyterRemotePath): JupyterFileInfo? {
    return client.createDirectory(path.jupyterPath)
  }

  override suspend fun delete(path: JupyterRemotePath) {
    // Returns without calling deleteContent when getContent returns null for this path.
    val content = client.getContent(path.jupyterPath, false) ?: return
    client.deleteContent(path.jupyterPath)
  }

  override suspend fun rename(oldPath: JupyterRemotePath, newPath: JupyterRemotePath): JupyterFileInfo? {
    return renameRemoteFile(client, oldPath, newPath)
  }

  override suspend fun copy(originalPath: JupyterRemotePath, targetPath: JupyterRemotePath): JupyterFileInfo? {
    return client.copy(originalPath.jupyterPath, targetPath.jupyterPath)
  }
}
