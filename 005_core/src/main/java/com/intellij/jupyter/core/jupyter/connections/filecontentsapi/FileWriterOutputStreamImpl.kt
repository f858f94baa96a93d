/*
 * Streams bytes to a Jupyter server as a chunked upload into a temporary path beside the target,
 * then renames it into place on close. Each write base64-encodes its slice and sends it with a
 * chunk number counting up from 1. close sends an empty upload numbered -1, then renames the
 * temporary file to the target. The rename's result becomes the reported file info.
 */
package com.intellij.jupyter.core.jupyter.connections.filecontentsapi

import com.intellij.jupyter.core.jupyter.connections.client.JupyterClientImpl
import com.intellij.jupyter.core.jupyter.connections.filecontentsapi.model.JupyterFileInfo
import com.intellij.jupyter.core.jupyter.connections.filecontentsapi.model.JupyterFsFileFormat
import com.intellij.jupyter.core.jupyter.connections.filecontentsapi.model.JupyterFsFileType
import com.intellij.notebooks.core.remote.JupyterRemotePath
import com.intellij.openapi.progress.runBlockingMaybeCancellable
import com.intellij.util.io.Ksuid
import java.io.IOException
import java.util.Base64

internal class FileWriterOutputStreamImpl(
  private val client: JupyterClientImpl,
  private val finalPath: JupyterRemotePath
) : FileWriterOutputStream() {
  private var closed = false
  private val intermediatePath = run {
    val oldPath = finalPath.jupyterPath
    // A unique suffix keeps the partial upload off finalPath until close, e.g. a/b.txt is uploaded
    // as a/b.txt-upload-<id>.
    val newPath = "$oldPath-upload-${Ksuid.generate()}"
    JupyterRemotePath.parse(finalPath.authority, newPath)
  }
  private var fileInfo: JupyterFileInfo? = null
  /**
   * Chunk number for the next upload, incremented after each doWrite.
   */
  private var chunk = 1

  override fun getFileInfo(): JupyterFileInfo? = fileInfo

  override fun write(b: Int) {
    error("Should be never called")
  }

  override fun write(b: ByteArray, off: Int, len: Int) {
    checkIsClosed()

    val format = JupyterFsFileFormat.BASE64
    // A line length of Int.MAX_VALUE with an empty separator gives base64 with no line breaks, so
    // each chunk is one continuous string.
    val content = Base64.getMimeEncoder(Int.MAX_VALUE, byteArrayOf()).encodeToString(b.sliceArray(off until (off + len)))
    runBlockingMaybeCancellable {
      doWrite(content, format)
    }
  }

  override fun flush() {
    if (closed) {
      throw IOException("Closed")
    }
    // Only when nothing has been sent yet, an empty chunk makes the server create the intermediate
    // file.
    if (fileInfo == null) {
      runBlockingMaybeCancellable { doWrite("", JupyterFsFileFormat.BASE64) }
    }
  }

  override fun close() = runBlockingMaybeCancellable {
    if (closed) {
      return@runBlockingMaybeCancellable
    }

    closed = true
    // Gives the closing empty upload chunk number -1, sent before the rename.
    chunk = -1

    doWrite("", JupyterFsFileFormat.BASE64)

    fileInfo = renameRemoteFile(client, intermediatePath, finalPath)
  }

  private suspend fun doWrite(content: String, format: JupyterFsFileFormat) {
    fileInfo = client.uploadWithTextContent(intermediatePath.jupyterPath, JupyterFsFileType.FILE, content, format, chunk)
    chunk += 1
  }

  private fun checkIsClosed() {
    if (closed) {
      throw IOException("Write stream for $finalPath is closed")
    }
  }
}
