/*
 * Value implementation of SessionStartupOptions that holds the three properties exactly as given;
 * KernelStartupOptions wraps it and delegates to it.
 */
package com.intellij.jupyter.core.jupyter.connections.session

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.openapi.project.Project
import java.nio.file.Path

data class SessionStartupOptionsImpl(
  override val project: Project,
  override val notebookPath: Path,
  override val notebookVirtualFile: BackedNotebookVirtualFile
) : SessionStartupOptions
