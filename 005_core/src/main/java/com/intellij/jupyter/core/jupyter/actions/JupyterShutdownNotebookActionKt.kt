/*
 * Shuts down notebook runtimes by clearing them in JupyterRuntimeService. Each editor and each
 * virtual file gets its own pooled-thread task, so the caller never blocks and one failure does
 * not stop the rest. The event-based overload collects the current editor and the selected files,
 * then passes them to the list-based one.
 */
@file:JvmName("JupyterShutdownNotebookActionKt")

package com.intellij.jupyter.core.jupyter.actions

import com.intellij.jupyter.core.jupyter.helper.editor
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.helper.virtualFiles
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import kotlin.reflect.KClass

internal fun shutdownNotebook(actionClass: KClass<*>, e: AnActionEvent) {
  val project = e.project
  val editor = e.editor
  val virtualFiles = e.virtualFiles

  // A missing editor or file selection becomes an empty list, so the call still goes ahead.
  shutdownNotebook(actionClass, project, listOfNotNull(editor), virtualFiles?.toList() ?: emptyList())
}

fun shutdownNotebook(classForLogging: KClass<*>, project: Project?, editors: List<Editor>, virtualFiles: List<VirtualFile>) {
  if (project == null) return

  for (editor in editors) {
    shutdownNotebookClearOnPooledThread(classForLogging, { editor.virtualFile.name }) {
      JupyterRuntimeService.getInstance(project).clearRuntime(editor)
    }
  }

  for (virtualFile in virtualFiles) {
    shutdownNotebookClearOnPooledThread(classForLogging, { virtualFile.name }) {
      JupyterRuntimeService.getInstance(project).clearRuntime(virtualFile)
    }
  }
}

private fun shutdownNotebookClearOnPooledThread(classForLogging: KClass<*>, notebookNameProvider: () -> String, body: () -> Unit) {
  ApplicationManager.getApplication().executeOnPooledThread {
    try {
      body()
    }
    catch (e: Exception) {
      // Failures are only logged as warnings under the calling class, and the notebook name is
      // computed only when logging.
      Logger.getInstance(classForLogging.java).warn("Failed to shutdown Jupyter notebook ${notebookNameProvider()}", e)
    }
  }
}
