package com.intellij.jupyter.core.core.impl.file.doubleFile

import com.intellij.notebooks.jupyter.core.jupyter.JupyterFileType
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.openapi.vfs.newvfs.impl.VirtualFileImpl

/**
 * Local history reverts change the content of the .ipynb file.
 * The change has to be propagated to the notebook after the revert.
 * Such changes are recognized by a [VirtualFileImpl] requestor.
 */
internal object JupyterLocalHistoryRevertEventHandler : NotebookFileEventHandler, NotebookOriginToSourceChangePropagator {
  override fun handle(event: VFileEvent): Boolean {
    // Only content changes of Jupyter files are considered.
    if (event !is VFileContentChangeEvent || event.file.fileType !is JupyterFileType) return false
    // A VirtualFileImpl requestor marks the change as a local history revert; ordinary saves fall
    // through to the next handler.
    if (event.requestor !is VirtualFileImpl) return false
    propagateChange(event.file)
    return true
  }
}
