/*
 * Deletes the backed notebook file when its origin Jupyter file is deleted. handle claims only
 * delete events for Jupyter-typed files that are not backed themselves. Returning true stops the
 * listener from trying later handlers. propagateRemoval then deletes the cached notebook file for
 * the origin, with this object as the requestor.
 */
package com.intellij.jupyter.core.core.impl.file.doubleFile

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.notebooks.jupyter.core.jupyter.JupyterFileType
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileWithId
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent

/**
 * When an origin Jupyter file is deleted, the corresponding backed notebook file is deleted as well.
 */
internal object JupyterFileRemovalHandler : NotebookFileEventHandler, NotebookOriginToSourceChangePropagator {
  override fun handle(event: VFileEvent): Boolean {
    val file = event.file ?: return false
    // Returning false for other events or file types passes the event on to later handlers in the
    // chain.
    if (event !is VFileDeleteEvent || event.file?.fileType !is JupyterFileType) return false
    // The deletion of a backed file is not an origin removal, so it is left to other handlers.
    if (BackedNotebookVirtualFile.isBacked(file)) return false
    propagateRemoval(file)
    return true
  }

  /**
   * Files without an id or without a cached notebook file are skipped silently.
   */
  private fun propagateRemoval(file: VirtualFile) {
    (file as? VirtualFileWithId)?.let { NotebookVirtualFileSystem.notebookVirtualFileSystem.getCached(it) }?.file?.delete(this)
  }
}
