/*
 * Gets or loads the backed notebook virtual file for a file, bound to the given disposable; a null
 * result is passed through unchanged.
 */
package com.intellij.jupyter.core.jupyter.editor

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.openapi.Disposable
import com.intellij.openapi.vfs.VirtualFile

internal class NotebookFileLoader(
  private val file: VirtualFile,
  private val disposable: Disposable
) {

  suspend fun load(): BackedNotebookVirtualFile? {
    return BackedNotebookVirtualFile.getOrLoadForDisposable(file, disposable)
  }
}
