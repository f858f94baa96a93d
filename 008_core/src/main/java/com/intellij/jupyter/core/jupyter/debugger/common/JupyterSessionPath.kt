package com.intellij.jupyter.core.jupyter.debugger.common

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import kotlin.jvm.JvmInline

/**
 * This class represents a debug session path string.
 * For a notebook file it is the file path without the leading slash.
 */
@JvmInline
value class JupyterSessionPath(val path: String) {
  /**
   * Only one leading slash is removed, e.g. "/nb/a.ipynb" becomes "nb/a.ipynb".
   */
  constructor(notebookVirtualFile: BackedNotebookVirtualFile) : this(notebookVirtualFile.file.path.removePrefix("/"))
}
