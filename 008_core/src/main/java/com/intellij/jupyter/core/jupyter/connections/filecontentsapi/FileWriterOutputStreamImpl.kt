/*
 * Uploads a remote file in chunks. Each write base64-encodes its bytes and sends them as the next
 * numbered chunk to a temporary path beside the target. Close then sends a final chunk numbered -1
 * and renames the temporary file onto the target. Calls block through runBlockingMaybeCancellable,
 * and fileInfo holds the latest server reply.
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

class FileWriterOutputStreamImpl(
  private val client: JupyterClientImpl,
  private val finalPath: JupyterRemotePath,
) : FileWriterOutputStream() {
  private var closed = false
  /**
   * The random suffix keeps uploads to the same target apart, so a.ipynb is uploaded as
   * a.ipynb-upload-<ksuid>.
   */
  private val intermediatePath: JupyterRemotePath = JupyterRemotePath.parse(authority = finalPath.authority, jupyterPath = finalPath.jupyterPath + "-upload-" + Ksuid.generate())
  override var fileInfo: JupyterFileInfo? = null
    private set

  /**
   * Chunk numbers start at 1 and grow by one per upload, and close sets -1 for the last chunk.
   */
  private var chunk: Int = 1

  override fun write(b: Int) {
    error("Should be never called")
  }

  override fun write(b: ByteArray, off: Int, len: Int) {
    checkIsClosed()
    // A MIME encoder with unlimited line length and an empty separator yields a single unbroken
    // base64 line.
    val content = Base64.getMimeEncoder(Int.MAX_VALUE, byteArrayOf()).encodeToString(b.sliceArray(off until off + len))
    runBlockingMaybeCancellable { doWrite(content, JupyterFsFileFormat.BASE64) }
  }

  override fun flush() {
    if (closed) throw IOException("Closed")
    if (fileInfo == null) {
      runBlockingMaybeCancellable { doWrite("", JupyterFsFileFormat.BASE64) }
    }
  }

  override fun close() {
    runBlockingMaybeCancellable {
      // A repeated close returns without uploading again.
      if (closed) return@runBlockingMaybeCancellable

      closed = true
      chunk = -1
      doWrite("", JupyterFsFileFormat.BASE64)
      fileInfo = client.renameRemoteFile(intermediatePath, finalPath)
    }
  }

  private suspend fun doWrite(content: String, format: JupyterFsFileFormat) {
    val newFileInfo = client.uploadWithTextContent(intermediatePath.jupyterPath, JupyterFsFileType.FILE, content, format, chunk)
    ++chunk
    fileInfo = newFileInfo
  }

  private fun checkIsClosed() {
    if (closed) throw IOException("Write stream for $finalPath is closed")
  }
}
