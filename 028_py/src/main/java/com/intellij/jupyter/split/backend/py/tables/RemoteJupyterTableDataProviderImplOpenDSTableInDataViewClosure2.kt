/*
 * Evaluates a stored table expression in the notebook of the currently selected editor and passes
 * the result to a second callable that opens the data view. It acts as a suspend lambda on a
 * CoroutineScope: it looks up the editor, evaluates the expression through a Jupyter variable
 * accessor, then switches to the EDT.
 */
package com.intellij.jupyter.split.backend.py.tables

import com.intellij.jupyter.core.jupyter.helper.notebookFileOrNull
import com.intellij.jupyter.py.environment.frame.JupyterVarsFrameAccessor
import com.intellij.jupyter.split.backend.tables.RemoteJupyterTableDataProviderImplOpenDSTableInDataViewClosure2x1
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.serviceAsync
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class RemoteJupyterTableDataProviderImplOpenDSTableInDataViewClosure2(
  private val project: Project,
  private val initialTableExpression: String,
) : suspend CoroutineScope.() -> Unit {

  override suspend fun invoke(scope: CoroutineScope) {
    val fileEditorManager = project.serviceAsync<FileEditorManager>()
    // Returns silently when no text editor is selected or the selected editor has no notebook
    // file, so nothing is evaluated.
    val textEditor = fileEditorManager.selectedTextEditor ?: return
    val notebookFile = textEditor.notebookFileOrNull ?: return
    val jupyterVariableAccessor = JupyterVarsFrameAccessor(project, notebookFile)

    val tableDebugValue = jupyterVariableAccessor.evaluate(initialTableExpression, false, true)
    // The evaluated value is handed over only after switching to the EDT.
    withContext(Dispatchers.EDT, RemoteJupyterTableDataProviderImplOpenDSTableInDataViewClosure2x1(project, tableDebugValue))
  }
}
