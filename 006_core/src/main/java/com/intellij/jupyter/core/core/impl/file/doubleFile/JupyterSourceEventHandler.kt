package com.intellij.jupyter.core.core.impl.file.doubleFile

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.openapi.vfs.newvfs.events.VFileEvent

/**
 * When a [BackedNotebookVirtualFile] gets an event, it is flushed to its origin file.
 */
internal object JupyterSourceEventHandler : NotebookFileEventHandler, NotebookSourceToOriginChangePropagator {
  override fun handle(event: VFileEvent): Boolean {
    val file = event.file ?: return false
    // Non-backed files return false here, so the next handler is tried.
    BackedNotebookVirtualFile.takeIfBacked(file)?.flush() ?: return false
    return true
  }
}
