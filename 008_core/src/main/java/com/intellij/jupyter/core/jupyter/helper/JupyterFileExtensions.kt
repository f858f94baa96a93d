/*
 * VirtualFile extensions that map a file to its notebook, its origin file or its pretty-printed
 * notebook JSON through BackedNotebookVirtualFile.
 */
package com.intellij.jupyter.core.jupyter.helper

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.openapi.vfs.VirtualFile

val VirtualFile.jupyterNotebookOrNull: JupyterNotebook?
  get() = BackedNotebookVirtualFile.takeIfBacked(this)?.notebookOrNull

/**
 * Backed files yield their origin file; any other file is returned unchanged.
 */
fun VirtualFile.getOriginalVirtualFile(): VirtualFile {
  return BackedNotebookVirtualFile.takeIfBacked(this)?.originFile ?: this
}

val VirtualFile.notebookJsonText: String
  get() {
    // A file that is not itself backed falls back to takeBackend, whose result is used as
    // non-null.
    val backedFile = BackedNotebookVirtualFile.takeIfBacked(this) ?: BackedNotebookVirtualFile.takeBackend(this)
    val notebookJson = backedFile.notebook.json
    return notebookJson.toPrettyString()
  }
