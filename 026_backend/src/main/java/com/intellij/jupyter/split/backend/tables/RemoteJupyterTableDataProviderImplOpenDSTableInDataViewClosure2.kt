/*
 * Evaluates a table expression against the notebook behind the selected text editor, then passes
 * the result to a follow-up block run on the EDT.
 */
package com.intellij.jupyter.split.backend.tables

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.py.environment.frame.JupyterVarsFrameAccessor
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.ComponentManagerEx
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
    // The cast throws ClassCastException if the project is not a ComponentManagerEx.
    val fileEditorManager = (project as ComponentManagerEx).getServiceAsync(FileEditorManager::class.java)

    // Returns without evaluating when no text editor is selected.
    val virtualFile = fileEditorManager.selectedTextEditor?.virtualFile ?: return
    val notebookFile = BackedNotebookVirtualFile.takeBackend(virtualFile)

    val table = JupyterVarsFrameAccessor(project, notebookFile).evaluate(initialTableExpression, false, true)
    // Evaluation above runs on the caller's dispatcher; only the block receiving the table
    // switches to the EDT.
    withContext(Dispatchers.EDT, RemoteJupyterTableDataProviderImplOpenDSTableInDataViewClosure2x1(project, table))
  }
}
