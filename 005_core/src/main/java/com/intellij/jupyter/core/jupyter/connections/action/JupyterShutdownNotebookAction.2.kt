package com.intellij.jupyter.core.jupyter.connections.action

import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.helper.editor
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
  // A missing file array becomes an empty list, so only the editor, if any, is cleared.
  val virtualFiles = e.virtualFiles?.toList() ?: emptyList()
  shutdownNotebook(actionClass, project, listOfNotNull(editor), virtualFiles)
}

fun shutdownNotebook(
  classForLogging: KClass<*>,
  project: Project?,
  editors: List<Editor>,
  virtualFiles: List<VirtualFile>
) {
  project ?: return

  // Each notebook is cleared in its own pooled task, so one slow or failing shutdown neither
  // blocks the caller nor stops the others.
  editors.forEach { clearOnPooledThread(classForLogging, { it.virtualFile.name }) { JupyterRuntimeService.getInstance(project).clearRuntime(it) } }
  virtualFiles.forEach { clearOnPooledThread(classForLogging, { it.name }) { JupyterRuntimeService.getInstance(project).clearRuntime(it) } }
}

/**
 * The name is computed only when logging a failure, so a successful shutdown never reads the file
 * name.
 */
private fun clearOnPooledThread(classForLogging: KClass<*>, notebookNameProvider: () -> String, body: () -> Unit) {
  ApplicationManager.getApplication().executeOnPooledThread {
    try {
      body()
    }
    catch (e: Exception) {
      // Failures are logged as warnings under the caller's class and not rethrown, since nothing
      // waits on the pooled task.
      Logger.getInstance(classForLogging.java).warn("Failed to shutdown Jupyter notebook ${notebookNameProvider()}", e)
    }
  }
}
