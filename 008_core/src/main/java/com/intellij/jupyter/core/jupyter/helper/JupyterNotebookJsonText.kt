package com.intellij.jupyter.core.jupyter.helper

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.openapi.vfs.VirtualFile
import java.io.StringWriter

/** The file's notebook written as nbformat JSON; null for a file that holds no notebook. */
fun getNotebookJsonText(file: VirtualFile): String? {
  // Null when the file isn't backed, and also when its notebookOrNull is null.
  val notebook = BackedNotebookVirtualFile.takeIfBacked(file)?.notebookOrNull ?: return null
  return StringWriter().also { notebook.writeJson(it, null) }.toString()
}
