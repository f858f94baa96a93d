/*
 * Shuts down Jupyter runtimes for notebooks. The action is shown only when at least one selected
 * file has a session in JupyterRuntimeService, and running it passes the event's editor and
 * selected files to shutdownNotebook. That function clears each editor's file and each listed
 * file, each on its own pooled thread. Each thread blocks on the suspending clearRuntime. Failures
 * are only logged as warnings under the caller-given class and never reach the caller.
 */
package com.intellij.jupyter.core.jupyter.connections.action

import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.executor.kernel.session.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.helper.editor
import com.intellij.jupyter.core.jupyter.helper.virtualFiles
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import kotlin.reflect.KClass
import kotlinx.coroutines.runBlocking

class JupyterShutdownNotebookAction : AnAction() {
  /**
   * BGT runs update off the UI thread, so the session lookups for every selected file do not stall
   * the UI.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    // The action starts hidden and stays hidden when there is no project, no selected files, or no
    // file with a session.
    e.presentation.isEnabledAndVisible = false

    val project = e.project ?: return

    e.virtualFiles?.forEach { virtualFile ->
      getSession(project, virtualFile)?.let {
        e.presentation.isEnabledAndVisible = true
        // The first file with a session is enough, so the remaining files are not checked.
        return
      }
    }
  }

  override fun actionPerformed(e: AnActionEvent) {
    shutdownNotebook(this::class, e)
  }

  private fun getSession(project: Project, virtualFile: VirtualFile): JupyterNotebookSession? {
    return JupyterRuntimeService.getInstance(project).getSession(virtualFile)
  }
}

private fun shutdownNotebook(actionClass: KClass<*>, e: AnActionEvent) {
  val project = e.project
  val editor = e.editor
  // A null file selection becomes an empty list, so then only the editor's file is cleared.
  val virtualFiles = e.virtualFiles?.toList() ?: emptyList()

  shutdownNotebook(actionClass, project, listOfNotNull(editor), virtualFiles)
}

fun shutdownNotebook(classForLogging: KClass<*>,
                     project: Project?,
                     editors: List<Editor>,
                     virtualFiles: List<VirtualFile>) {

  // Without a project there is no runtime service to ask, so nothing is cleared.
  if (project == null)
    return

  editors.forEach { editor ->
    clearOnPooledThread(classForLogging, { editor.virtualFile.name }) {
      // runBlocking blocks only the pooled thread, not the caller of shutdownNotebook.
      runBlocking { JupyterRuntimeService.getInstance(project).clearRuntime(editor.virtualFile) }
    }
  }

  virtualFiles.forEach { virtualFile ->
    clearOnPooledThread(classForLogging, { virtualFile.name }) {
      runBlocking { JupyterRuntimeService.getInstance(project).clearRuntime(virtualFile) }
    }
  }
}

private fun clearOnPooledThread(classForLogging: KClass<*>,
                                notebookNameProvider: () -> String,
                                body: () -> Unit) {
  // executeOnPooledThread returns at once, so shutdownNotebook returns before any runtime has been
  // cleared.
  ApplicationManager.getApplication().executeOnPooledThread {
    try {
      body()
    }
    catch (e: Exception) {
      // The notebook name is computed only when a failure is logged.
      Logger.getInstance(classForLogging.java).warn("Failed to shutdown Jupyter notebook ${notebookNameProvider()}", e)
    }
  }
}
