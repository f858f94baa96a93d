/*
 * Shows a Jupyter server's log in a project-level tool window, keeping one console and one tab
 * across calls. showToolWindow gets the tool window, reuses or creates the console and attaches
 * the process handler, wraps it in a runner layout with start and stop actions, then updates or
 * adds the tab. dispose releases the console and tab and clears the cached references, so a later
 * call rebuilds them.
 */
package com.intellij.jupyter.py.server

import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.ui.RunnerLayoutUi
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.JupyterManagedServerConfiguration
import com.intellij.jupyter.core.jupyter.connections.JupyterNotebookProcessHandler
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerExecution
import com.intellij.jupyter.core.jupyter.server.ui.JUPYTER_NOTIFICATION_GROUP
import com.intellij.jupyter.core.jupyter.server.ui.getOrCreateJupyterToolWindow
import com.intellij.jupyter.py.server.actions.JupyterStartServerExecutionAction
import com.intellij.jupyter.py.server.actions.JupyterStopServerExecutionAction
import com.intellij.notification.NotificationType
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.wm.ToolWindow
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentFactory

@Service(Service.Level.PROJECT)
class JupyterServerToolWindowService(val project: Project): Disposable {
  private val RUNNER_ID = "JupyterServerRunner"
  private val JUPYTER_SERVER_LOG_HELP_ID = "tool_window.jupyter_server_log"

  /**
   * Created lazily by initializeConsole and reused for every later server run until dispose.
   */
  private var consoleView: ConsoleViewImpl? = null
  /**
   * Null until the first successful showToolWindow; after that its component is swapped instead of
   * adding another tab.
   */
  private var content: Content? = null
  private var toolWindow: ToolWindow? = null

  fun showToolWindow(
    execution: JupyterServerExecution,
    handler: JupyterNotebookProcessHandler,
    managedServerConfiguration: JupyterManagedServerConfiguration
  ) {
    val serverContentTitle = JupyterBundle.message("Jupyter.toolwindow.server.title", managedServerConfiguration.displayName)
    val logContentTitle = JupyterBundle.message("Jupyter.toolwindow.server.log.title")

    this.toolWindow = getOrCreateJupyterToolWindow(project)
    val console = initializeConsole(handler)
    val ui = createRunnerLayoutUi(console, execution, managedServerConfiguration, logContentTitle)
    val toolWindow = toolWindow
    if (toolWindow != null) {
      val manager = toolWindow.contentManager
      if (manager != null) {
        // With an existing tab only its component is replaced, so the tab keeps its place and
        // shows the layout built in this call.
        if (content != null) {
          val content = content
          if (content != null) {
            content.component = ui.component
          }
        }
        else {
          val contentFactory = ContentFactory.getInstance()
          val content = contentFactory.createContent(ui.component, serverContentTitle, true)
          content.isCloseable = false
          // Index 0 puts the server tab first among the tool window's contents; it is made
          // non-closable so the log stays reachable.
          manager.addContent(content, 0)
          this.content = content
        }
        // The notification fires only when both the tool window and its content manager are
        // present.
        notifyServerStarting()
      }
    }
  }

  private fun initializeConsole(handler: JupyterNotebookProcessHandler): ConsoleViewImpl {
    // Reuse the existing console, otherwise create one
    val console: ConsoleViewImpl = consoleView ?: run {
      val scope = GlobalSearchScope.allScope(project)
      val impl = ConsoleViewImpl(project, scope, true, true)
      impl.setHelpId(JUPYTER_SERVER_LOG_HELP_ID)
      consoleView = impl
      impl
    }

    // Clearing before attaching drops output from a previous run, so the log shows only the new
    // handler's output.
    console.clear()
    console.attachToProcess(handler)

    return console
  }

  private fun createRunnerLayoutUi(
    console: ConsoleViewImpl,
    execution: JupyterServerExecution,
    managedServerConfiguration: JupyterManagedServerConfiguration,
    @NlsSafe logContentTitle: String
  ): RunnerLayoutUi {
    // The layout is registered with this service as its parent disposable, so it lives until the
    // service is disposed.
    val ui = RunnerLayoutUi.Factory.getInstance(project).create(RUNNER_ID, "Jupyter Server", "Jupyter Server", this)
    val consoleContent = ui.createContent(RUNNER_ID, console.component, logContentTitle, null, console.preferredFocusableComponent)
    consoleContent.isCloseable = false

    // Start is bound to the server configuration and stop to this execution, so the toolbar acts
    // on the server shown.
    val actions = arrayOf<AnAction>(JupyterStartServerExecutionAction(managedServerConfiguration),
                                    JupyterStopServerExecutionAction(execution))
    val group = DefaultActionGroup(*actions)

    ui.addContent(consoleContent)
    ui.options.setLeftToolbar(group, "toolbar")

    return ui
  }

  private fun notifyServerStarting() {
    JUPYTER_NOTIFICATION_GROUP.createNotification(
      JupyterBundle.message("jupyter.server.starting.notification"),
      NotificationType.INFORMATION,
    ).notify(project)
  }

  /**
   * The console and tab are disposed before their fields are nulled; the tool window is only
   * forgotten, not disposed.
   */
  override fun dispose() {
    consoleView?.let { Disposer.dispose(it) }
    consoleView = null

    content?.let { Disposer.dispose(it) }
    content = null

    toolWindow = null
  }
}
