/*
 * Shows the log of a managed Jupyter server in a tool-window panel. The console is built first and
 * tied to the panel's lifetime. The init block then adds a vertical action toolbar aimed at that
 * console and a titled log area holding it. The panel's data snapshot exposes the server info to
 * actions. Each attachProcess call clears the console and switches it to a new process handler's
 * output.
 */
package com.intellij.jupyter.py.connections.managed.toolwindow

import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.managed.JupyterManagedServerProcessHandler
import com.intellij.jupyter.core.jupyter.connections.managed.JupyterRuntimeManagedServerInfo
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.SimpleToolWindowPanel
import com.intellij.openapi.util.Disposer
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import javax.swing.JLabel
import javax.swing.JPanel

class JupyterManagedServerInfoComponent(val project: Project, val runConfig: JupyterRuntimeManagedServerInfo) :
  SimpleToolWindowPanel(false), Disposable.Default {
  /**
   * The console is registered as a child disposable of this panel, so disposing the panel also
   * disposes the console; this property must be set before the init block, which reads it.
   */
  val console: ConsoleViewImpl = let {
    val scope = GlobalSearchScope.allScope(project)
    val myConsole = ConsoleViewImpl(project, scope, true, true)
    myConsole.setHelpId("tool_window.jupyter_server_log")
    Disposer.register(this, myConsole)
    myConsole
  }

  init {
    (ActionManager.getInstance().getAction("JupyterManagedServerActions") as ActionGroup).let { actionGroup ->
      ActionManager.getInstance().createActionToolbar("JupyterManagedServerToolwindow", actionGroup, false).apply {
        setToolbar(component)
        // Aiming the toolbar at the console makes its actions take their data context from the
        // console component.
        targetComponent = this@JupyterManagedServerInfoComponent.console
      }
    }

    JPanel(BorderLayout()).apply {
      add(JLabel(JupyterBundle.message("Jupyter.toolwindow.server.log.title")).apply {
        border = JBUI.Borders.empty(5)
      }, BorderLayout.NORTH)
      add(console.component, BorderLayout.CENTER)

    }.let {
      add(it, BorderLayout.CENTER)
    }
  }

  override fun uiDataSnapshot(sink: DataSink) {
    // Actions, including those on the toolbar, can read the server info under DATA_KEY from this
    // panel's context.
    sink.set(JupyterRuntimeManagedServerInfo.DATA_KEY, runConfig)
    super.uiDataSnapshot(sink)
  }

  fun attachProcess(handler: JupyterManagedServerProcessHandler) {
    // Clearing first removes output from any earlier process, so the log shows only the new
    // handler's output.
    console.clear()
    console.attachToProcess(handler)
  }
}
