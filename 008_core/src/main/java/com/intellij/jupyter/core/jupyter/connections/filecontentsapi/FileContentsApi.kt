/*
 * Declares the operations for reading and changing files on a remote Jupyter server: fetching a
 * node with or without its content, writing through a stream or a single byte array, creating
 * directories, and deleting, renaming or copying. All except fileWriter suspend, and extending
 * Disposable.Default gives implementations a default dispose.
 */
package com.intellij.jupyter.core.jupyter.connections.filecontentsapi

import com.intellij.jupyter.core.jupyter.connections.filecontentsapi.model.JupyterFileInfo
import com.intellij.notebooks.core.remote.JupyterRemotePath
import com.intellij.openapi.Disposable
import java.io.IOException

interface FileContentsApi : Disposable.Default {
  // -- Read
  suspend fun getFileNode(path: JupyterRemotePath, withFileContent: Boolean): JupyterFileInfo?

  // -- Write
  @Throws(IOException::class)
  fun fileWriter(path: JupyterRemotePath): FileWriterOutputStream
  suspend fun writeFileBytes(path: JupyterRemotePath, bytes: ByteArray): JupyterFileInfo?
  @Throws(IOException::class)
  suspend fun createDirectory(path: JupyterRemotePath): JupyterFileInfo?

  // -- Update
  @Throws(IOException::class)
  suspend fun delete(path: JupyterRemotePath)
  @Throws(IOException::class)
  suspend fun rename(oldPath: JupyterRemotePath, newPath: JupyterRemotePath): JupyterFileInfo?
  @Throws(IOException::class)
  suspend fun copy(originalPath: JupyterRemotePath, targetPath: JupyterRemotePath): JupyterFileInfo?
}
