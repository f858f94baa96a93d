/*
 * Wraps the remote library setup for one notebook as a suspendable closure, which ignores its
 * scope argument and hands the stored project and file to PyJupyterRemoteVariables.innerSetupLibs.
 */
package com.intellij.jupyter.py.remote.variables

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.CoroutineScope

/**
 * Runs the remote library setup for the given notebook file.
 */
internal class PyJupyterRemoteVariablesCheckAndSetupRemoteLibsClosure2(
  private val project: Project,
  private val virtualFile: VirtualFile,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    PyJupyterRemoteVariables.innerSetupLibs(project, virtualFile)
  }
}
