/*
 * Holds a project and a Python debugger value, and when it is invoked as a coroutine block it
 * shows that value in the project's PyDataView, ignoring the scope it receives.
 */
package com.intellij.jupyter.split.backend.tables

import com.intellij.openapi.project.Project
import com.jetbrains.python.debugger.PyDebugValue
import com.jetbrains.python.debugger.containerview.PyDataView
import kotlinx.coroutines.CoroutineScope

internal class RemoteJupyterTableDataProviderImplOpenDSTableInDataViewClosure2x1(
  private val project: Project,
  private val tableDebugValue: PyDebugValue,
) : suspend CoroutineScope.() -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    PyDataView.getInstance(project).show(tableDebugValue)
  }
}
