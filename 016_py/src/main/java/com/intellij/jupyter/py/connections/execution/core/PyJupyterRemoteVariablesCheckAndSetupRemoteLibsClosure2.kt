package com.intellij.jupyter.py.connections.execution.core

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope

// Coroutine body that installs the helper libraries for the notebook on the remote side.
internal class PyJupyterRemoteVariablesCheckAndSetupRemoteLibsClosure2(
  private val project: Project,
  private val virtualFile: BackedNotebookVirtualFile,
  private val pathFromRoot: String,
) : suspend (CoroutineScope) -> Unit {
  /**
   * The scope is ignored; the work runs in the caller's coroutine, so cancelling that coroutine
   * stops the setup.
   */
  override suspend fun invoke(scope: CoroutineScope) {
    // Installation goes through innerSetupLibs, not checkAndSetupRemoteLibs, so no check runs here
    // first.
    PyJupyterRemoteVariables.innerSetupLibs(project, virtualFile, pathFromRoot)
  }
}
