/*
 * Mirrors written bytes into the remote file's local copy, and on close schedules a background
 * coroutine that syncs the remote file from that local copy.
 */
package com.intellij.jupyter.core.jupyter.remote.vfs

import com.intellij.jupyter.core.jupyter.remote.vfs.file.JupyterContentSyncHelper
import com.intellij.jupyter.core.jupyter.remote.vfs.utils.JupyterFsCoroutineScope
import com.intellij.openapi.components.service
import com.intellij.openapi.vfs.SavingRequestor
import kotlinx.coroutines.launch
import java.io.ByteArrayOutputStream
import java.io.OutputStream

class JupyterFsFileOutputStream(private val virtualFile: JupyterRemoteVirtualFile) : OutputStream(), SavingRequestor {
  private val content: ByteArrayOutputStream = ByteArrayOutputStream()
  /**
   * Opened when the stream is constructed, with this object as the saving requestor.
   */
  private val localFileStream = virtualFile.localFile.getOutputStream(this)

  override fun write(b: Int) {
    content.write(b)
    localFileStream.write(b)
  }

  override fun write(b: ByteArray, off: Int, len: Int) {
    content.write(b, off, len)
    localFileStream.write(b, off, len)
  }

  override fun flush() {
    // Flushes only the local copy; the remote side is updated only after close.
    localFileStream.flush()
  }

  override fun close() {
    // Closing first finishes the local copy before the sync reads it; close returns without
    // waiting for the sync.
    localFileStream.close()

    // Push the saved local copy to the remote side asynchronously
    service<JupyterFsCoroutineScope>().launch {
      JupyterContentSyncHelper.syncRemoteFileFromLocal(virtualFile)
    }
  }
}
