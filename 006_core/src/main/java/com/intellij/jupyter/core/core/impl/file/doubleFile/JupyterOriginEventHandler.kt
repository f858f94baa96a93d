package com.intellij.jupyter.core.core.impl.file.doubleFile

import com.intellij.notebooks.jupyter.core.jupyter.JupyterFileType
import com.intellij.openapi.vfs.newvfs.events.VFileEvent

/**
 * Propagates changes of Jupyter files detected on a VFS refresh to the corresponding notebook.
 */
internal object JupyterOriginEventHandler : NotebookFileEventHandler, NotebookOriginToSourceChangePropagator {
  override fun handle(event: VFileEvent): Boolean {
    val file = event.file ?: return false
    // Only refresh-detected changes count, so edits made inside the IDE are not pushed back into
    // the notebook.
    if (file.fileType !is JupyterFileType || !event.isFromRefresh) return false
    propagateChange(file)
    return true
  }
}
