/*
 * Shuts down Jupyter runtimes for the editor and files of an action event. Each editor and each
 * file gets its own pooled-thread task that clears its runtime through JupyterRuntimeService. A
 * failure is logged as a warning under the calling action's class and does not reach the caller or
 * stop the other tasks.
 */
package com.intellij.jupyter.core.jupyter.actions

import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.helper.getEditor
import com.intellij.jupyter.core.jupyter.helper.getVirtualFiles
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

import kotlin.reflect.KClass

internal fun shutdownNotebook(actionClass: KClass<*>, e: AnActionEvent) {
  val project = e.project
  val editor = e.getEditor()
  val file = e.getVirtualFiles()
  // A missing editor or file array becomes an empty list, so that source is simply skipped.
  shutdownNotebook(actionClass, project, editor?.let { listOf(it) } ?: emptyList(), file?.toList() ?: emptyList())
}

fun shutdownNotebook(actionClass: KClass<*>, project: Project?, editors: List<Editor>, virtualFiles: List<VirtualFile>) {
  // Without a project there is no runtime service to ask, so nothing is cleared.
  project ?: return
  editors.forEach { editor ->
    clearOnPooledThread(actionClass, { editor.virtualFile.name }, { JupyterRuntimeService.getInstance(project).clearRuntime(editor)} )
  }
  virtualFiles.forEach { file ->
    clearOnPooledThread(actionClass, { file.name }, { JupyterRuntimeService.getInstance(project).clearRuntime(file)} )
  }
}

/**
 * name is a lambda, so the file name is only computed when a failure is logged.
 */
private fun clearOnPooledThread(actionClass: KClass<*>, name: () -> String, body: () -> Unit) {
  ApplicationManager.getApplication().executeOnPooledThread {
    try {
      body()
    }
    catch (e: Exception) {
      Logger.getInstance(actionClass.java).warn("Failed to shutdown Jupyter notebook ${name()}", e)
    }
  }
}
