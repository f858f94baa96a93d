/*
 * After virtual file system changes, copies the new content of local cache files into the open
 * document of the matching remote file. Events are skipped unless they are content changes on a
 * file carrying the back-reference key whose remote wrapper has a loaded document. The document is
 * made writable for the update, and its earlier read-only state is restored afterwards even on
 * failure.
 */
package com.intellij.jupyter.core.jupyter.remote.vfs

import com.intellij.openapi.diagnostic.Attachment
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.impl.LoadTextUtil
import com.intellij.openapi.vfs.isTooLarge
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent

internal class JupyterRemoteVirtualFileChangeListener : BulkFileListener {
  override fun after(events: MutableList<out VFileEvent>) {
    events.forEach { handle(it) }
  }

  private fun handle(event: VFileEvent) {
    if (event !is VFileContentChangeEvent) return
    val file = event.file
    val jupyterFile = file.getUserData(JupyterRemoteVirtualFile.JUPYTER_REMOTE_VIRTUAL_FILE_KEY) ?: return

    // The document is looked up for the remote wrapper, not for the local file, since that is the
    // file the editor opened.
    val document = FileDocumentManager.getInstance().getDocument(jupyterFile) ?: return
    // Saved before the try so the finally block can restore it even when setText throws.
    val wasWritable = document.isWritable

    try {
      document.setReadOnly(false)
      // Replaces the whole document with the text reread from the local file.
      document.setText(LoadTextUtil.loadText(file))
    }
    catch (err: Exception) {
      // The exception is logged, not rethrown, so the rest of the batch is still handled. The
      // document text and file properties are attached for diagnosis.
      thisLogger().error("Failed to flush notebook file ${file} (type ${file.javaClass})",
                         err,
                         Attachment("document.txt", document.text),
                         Attachment("file_options.txt", """
          fileSystem = ${file.fileSystem}
          fileType = ${file.fileType}
          isBinary = ${file.fileType.isBinary}
          isTooLarge = ${file.isTooLarge()}
          isWritable = ${file.isWritable}
          length = ${file.length}
        """.trimIndent()).also { it.isIncluded = true })
    }
    finally {
      // Wrapped so that a failure while restoring is logged instead of escaping from after.
      runCatching { document.setReadOnly(!wasWritable) }.getOrLogException(thisLogger())
    }
  }
}
