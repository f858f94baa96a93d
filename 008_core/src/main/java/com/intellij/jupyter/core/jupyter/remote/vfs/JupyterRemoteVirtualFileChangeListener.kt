/*
 * Keeps the editor document of a JupyterRemoteVirtualFile in step with its local backing file.
 * After each batch of VFS events, every content change on a local file tagged with
 * JUPYTER_REMOTE_VIRTUAL_FILE_KEY reloads that file's text into the remote file's document. It
 * lifts read-only while writing and restores the earlier writability afterwards.
 */
package com.intellij.jupyter.core.jupyter.remote.vfs

import com.intellij.openapi.diagnostic.Attachment
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.diagnostic.runAndLogException
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.impl.LoadTextUtil
import com.intellij.openapi.vfs.VirtualFileUtil
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent

class JupyterRemoteVirtualFileChangeListener : BulkFileListener {
  override fun after(events: List<VFileEvent>) {
    events.forEach(::handle)
  }

  private fun handle(event: VFileEvent) {
    if (event !is VFileContentChangeEvent) return
    val file = event.file
    // Untagged files are skipped; the key is put on a local file when a JupyterRemoteVirtualFile
    // creates it.
    val jvf = file.getUserData(JupyterRemoteVirtualFile.JUPYTER_REMOTE_VIRTUAL_FILE_KEY) ?: return
    // With no loaded document there is nothing to sync.
    val document = FileDocumentManager.getInstance().getDocument(jvf) ?: return
    val wasWritable = document.isWritable

    val logger = logger<JupyterRemoteVirtualFileChangeListener>()
    try {
      // Read-only is lifted first so setText can replace the text even on a read-only document.
      document.setReadOnly(false)
      document.setText(LoadTextUtil.loadText(file))
    }
    catch (err: Exception) {
      logger.error("Failed to flush notebook file $file (type ${file.javaClass})", err, Attachment("document.txt", document.text),
                   Attachment("file_options.txt", """
          fileSystem = ${file.fileSystem}
          fileType = ${file.fileType}
          isBinary = ${file.fileType.isBinary}
          isTooLarge = ${VirtualFileUtil.isTooLarge(file)}
          isWritable = ${file.isWritable}
          length = ${file.length}
        """.trimIndent()).apply { isIncluded = true })
    }
    finally {
      // This runs even when loading failed, and the restore is itself guarded so an error here is
      // logged, not thrown out of the listener.
      logger.runAndLogException {
        document.setReadOnly(!wasWritable)
      }
    }
  }
}
