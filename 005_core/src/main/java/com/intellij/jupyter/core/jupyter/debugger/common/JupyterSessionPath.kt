/*
 * Wraps a notebook file and gives its path without the leading slash, so "/a/b.ipynb" becomes
 * "a/b.ipynb".
 */
package com.intellij.jupyter.core.jupyter.debugger.common

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile

data class JupyterSessionPath(val notebookVirtualFile: BackedNotebookVirtualFile) {
  val path = notebookVirtualFile.file.path.removePrefix("/")
}
