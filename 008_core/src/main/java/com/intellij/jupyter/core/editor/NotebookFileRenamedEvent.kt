/*
 * Carries a renamed backed notebook file together with its new name.
 */
package com.intellij.jupyter.core.editor

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile

class NotebookFileRenamedEvent(
  val notebookVirtualFile: BackedNotebookVirtualFile,
  val newName: String,
)
