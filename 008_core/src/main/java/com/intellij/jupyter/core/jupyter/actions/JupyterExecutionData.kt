/*
 * Bundles a project, an optional cell index and the backed notebook file into one immutable value
 * with data-class equality.
 */
package com.intellij.jupyter.core.jupyter.actions

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.openapi.project.Project

data class JupyterExecutionData(
  val project: Project,
  val cellIndex: Int?,
  val notebookVirtualFile: BackedNotebookVirtualFile,
)
