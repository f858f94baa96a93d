/*
 * Opens a Jupyter console for the notebook in the current context. The action is offered only
 * while that notebook has an execution session and no console yet. The application-level
 * JupyterConsoleService is looked up once for each action instance. It tells whether a console
 * already exists and shows a new one.
 */
package com.intellij.jupyter.py.jupyterConsole.actions

import com.intellij.codeWithMe.ClientId
import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.helper.getNotebookFile
import com.intellij.jupyter.py.jupyterConsole.JupyterConsoleService
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.DumbAwareAction

class JupyterConsoleShowAction private constructor() : DumbAwareAction(JupyterBundle.message("action.open.JupyterConsole.text")
) {

  private val service: JupyterConsoleService

  init {
    val serviceClass = JupyterConsoleService::class.java
    // If the service is not registered, construction fails with a message that names the service
    // class, its class loader and the current client id.
    service = ApplicationManager.getApplication().getService(serviceClass)
              ?: throw RuntimeException("Cannot find service ${serviceClass.name} (classloader=${serviceClass.classLoader}, client=${ClientId.currentOrNull})")
  }

  override fun update(event: AnActionEvent) {
    val consoleView = service.getConsoleViewForNotebook(event.dataContext.getNotebookFile())
    val project = event.project
    // Without a project, only enablement is switched off and visibility keeps its earlier value.
    if (project == null) {
      event.presentation.isEnabled = false
      return
    }
    val virtualFile = event.dataContext.getNotebookFile()
    event.presentation.setEnabledAndVisible(virtualFile != null &&
                                            consoleView == null &&
                                            JupyterExecutionManager.getInstance(project, virtualFile).hasSession())
  }

  /**
   * update runs on a background thread, which is where the console and session lookups above run.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun actionPerformed(event: AnActionEvent) {
    val project = event.project ?: return
    val notebookVirtualFile = event.dataContext.getNotebookFile() ?: return
    service.showConsoleViewContent(project, notebookVirtualFile)
  }
}
