/*
 * Evaluates a table's initial expression in the Jupyter variables frame of the notebook open in
 * the selected text editor, giving a Python debug value.
 */
package com.intellij.jupyter.py.pro.actions

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.py.environment.frame.JupyterVarsFrameAccessor
import com.intellij.openapi.components.serviceAsync
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.scientific.tables.panel.DSTable
import com.jetbrains.python.debugger.PyDebugValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun DSTable.createTableDebugValue(
  project: Project
): PyDebugValue? {
  // A table with no data retriever from its data source gives null before any editor lookup.
  val tableDataRetriever = tableDataRetrieverFromDataSource ?: return null
  val fileEditorManager = project.serviceAsync<FileEditorManager>()
  val editor = fileEditorManager.selectedTextEditor
  // No selected text editor, or one without a file, also gives null.
  val currentBuffer = editor?.virtualFile ?: return null
  val jupyterFile = BackedNotebookVirtualFile.takeBackend(currentBuffer)
  val jupyterAccessor = JupyterVarsFrameAccessor(project, jupyterFile)
  // The evaluation runs on the IO dispatcher, and the result comes back in the caller's context.
  val debugValue = withContext(Dispatchers.IO) {
    jupyterAccessor.evaluate(tableDataRetriever.initialTableExpression, false, true)
  }

  return debugValue
}
