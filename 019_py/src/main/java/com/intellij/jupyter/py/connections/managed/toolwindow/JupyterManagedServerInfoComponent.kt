/*
 * Builds a tool window panel that shows a managed Jupyter server's log. A console view sits under
 * a title label, with a vertical action toolbar that is bound to the console. The panel publishes
 * its server info to the UI data context, so actions run against this component can tell which
 * server they act on. attachProcess clears the console and streams a new process handler's output
 * into it, so the same panel can be reused for a later process.
 */
package com.intellij.jupyter.py.connections.managed.toolwindow

import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.process.ProcessHandler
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

  val console: ConsoleViewImpl

  init {
    // Registering the console as a child of this panel means the console is disposed together with
    // the panel.
    console = ConsoleViewImpl(project, GlobalSearchScope.allScope(project), true, true).also {
      it.setHelpId("tool_window.jupyter_server_log")
      Disposer.register(this, it)
    }

    val actionGroup = ActionManager.getInstance().getAction("JupyterManagedServerActions") as ActionGroup
    val actionToolbar =
      ActionManager.getInstance().createActionToolbar("JupyterManagedServerToolwindow", actionGroup, false)
    setToolbar(actionToolbar.component)
    // With the console as the target, the toolbar's actions take their data context from the
    // console, whose parent chain includes this panel and its uiDataSnapshot.
    actionToolbar.targetComponent = console

    val panel = JPanel(BorderLayout())
    val label = JLabel(JupyterBundle.message("Jupyter.toolwindow.server.log.title"))
    label.border = JBUI.Borders.empty(5)
    panel.add(label, BorderLayout.NORTH)
    panel.add(console.component, BorderLayout.CENTER)
    add(panel, BorderLayout.CENTER)
  }

  override fun uiDataSnapshot(sink: DataSink) {
    // Exposes runConfig under DATA_KEY so that actions can look up the server this tab belongs to.
    sink[JupyterRuntimeManagedServerInfo.DATA_KEY] = runConfig
    super.uiDataSnapshot(sink)
  }

  fun attachProcess(handler: JupyterManagedServerProcessHandler) {
    // Clearing first removes the output of any earlier process before the new handler's output
    // starts to arrive.
    console.clear()
    console.attachToProcess(handler)
  }
}
