package com.intellij.jupyter.core.core.impl.file.doubleFile

import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterFileRegistry

/**
 * The main (and only) purpose of the [NotebookFileChangeListener] class
 * is to process [VFileEvent]s and react to them by calling [NotebookSourceToOriginChangePropagator]
 * or [NotebookOriginToSourceChangePropagator], see propagateChange for details.
 */
internal class NotebookFileChangeListener : BulkFileListener {
  private val handlers = listOf(
    // the order is IMPORTANT: handling stops at the first handler that accepts the event
    JupyterFileRemovalHandler,
    JupyterSourceEventHandler,
    JupyterOriginEventHandler,
    JupyterLocalHistoryRevertEventHandler,
  )

  override fun after(events: List<VFileEvent>) {
    // In single-file mode no origin/backed pair exists, so nothing is propagated.
    if (JupyterFileRegistry.useSingleFile) return

    for (event in events) {
      // takeWhile stops at the first handler returning true. Removal comes first, so a deleted
      // origin is never treated as a content change.
      handlers.takeWhile { !it.handle(event) }
    }
  }
}
