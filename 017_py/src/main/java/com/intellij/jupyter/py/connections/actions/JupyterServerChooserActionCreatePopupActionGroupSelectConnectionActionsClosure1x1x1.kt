package com.intellij.jupyter.py.connections.actions

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope

/**
 * Runs after a notebook was bound to another server config: replaces the notebook's session, so
 * the new one connects with the chosen config.
 */
internal class JupyterServerChooserActionCreatePopupActionGroupSelectConnectionActionsClosure1x1x1(
  private val project: Project,
  private val notebookFile: BackedNotebookVirtualFile,
) : suspend (CoroutineScope) -> Unit {
  /**
   * The scope is unused. The session is recreated by notebook file, whatever session the notebook
   * holds now.
   */
  override suspend fun invoke(scope: CoroutineScope) {
    JupyterRuntimeService.getInstance(project).recreateSession(notebookFile)
  }
}
