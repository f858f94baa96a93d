/*
 * Lists what starting a session needs: the project, the notebook's file-system path and its backed
 * virtual file.
 */
package com.intellij.jupyter.core.jupyter.connections.session

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.openapi.project.Project
import java.nio.file.Path

interface SessionStartupOptions {
  val project: Project
  val notebookPath: Path
  val notebookVirtualFile: BackedNotebookVirtualFile
}
