/*
 * Wraps PyJupyterRemoteVariables.innerSetupLibs as a suspendable closure, passing the stored
 * project, file and path through unchanged; the given scope is not used.
 */
package com.intellij.jupyter.py.connections.execution.core

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.CoroutineScope

internal class PyJupyterRemoteVariablesCheckAndSetupRemoteLibsClosure2(
  val project: Project,
  val virtualFile: VirtualFile,
  val pathFromRoot: String,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    PyJupyterRemoteVariables.innerSetupLibs(project, virtualFile, pathFromRoot)
  }
}
