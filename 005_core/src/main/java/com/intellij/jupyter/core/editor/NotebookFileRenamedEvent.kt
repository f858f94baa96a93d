/*
 * Payload sent on the rename topic: the notebook, its new name and its optional project-relative
 * path.
 */
package com.intellij.jupyter.core.editor

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile

class NotebookFileRenamedEvent(
  val notebookVirtualFile: BackedNotebookVirtualFile,
  val newName: String,
  val newRelativePath: String?
)
