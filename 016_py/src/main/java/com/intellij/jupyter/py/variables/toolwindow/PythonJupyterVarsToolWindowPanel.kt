/*
 * Python variables panel for one notebook, which takes its variables view from a project-level
 * store and adds a toolbar around it. initVariablesView clears the panel, installs a fresh click
 * listener, and ties the view's disposal to this panel. It then puts the view in the centre and
 * builds the toolbar on the west side. updateVariablesView only swaps the stored view reference
 * and leaves the layout alone. uiDataSnapshot hands the project, the notebook file and this panel
 * to toolbar actions.
 */
package com.intellij.jupyter.py.variables.toolwindow

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.variables.common.JupyterVarsToolWindowPanel
import com.intellij.jupyter.py.environment.stores.JupyterStandaloneVariablesViewStore
import com.intellij.jupyter.py.variables.toolwindow.actions.PythonJupyterVarsDataKeys
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.ui.ClickListener
import com.intellij.ui.ListenerUtil
import java.awt.BorderLayout
import java.awt.event.MouseEvent

internal class PythonJupyterVarsToolWindowPanel(
  project: Project,
  notebookFile: BackedNotebookVirtualFile,
) : JupyterVarsToolWindowPanel(project, notebookFile) {
  override fun uiDataSnapshot(sink: DataSink) {
    sink.set(PythonJupyterVarsDataKeys.PROJECT, project)
    sink.set(PythonJupyterVarsDataKeys.NOTEBOOK_FILE, notebookFile)
    sink.set(PythonJupyterVarsDataKeys.PANEL, this)
  }

  public override fun initVariablesView() {
    // Removing old components and the old listener first lets this run again without stacking
    // views or listeners.
    removeAll()
    removeClickListener()
    clickListener = createClickListener()

    val store = JupyterStandaloneVariablesViewStore.getInstance(project)

    // If the store returns null, the panel is left empty and no toolbar is built.
    store.getOrCreateVariablesView(notebookFile)?.let { variablesView ->
      Disposer.register(this, variablesView)
      this.variablesView = variablesView

      this.variablesView?.run {
        add(panel, BorderLayout.CENTER)
        ListenerUtil.addClickListener(panel, clickListener)
      }

      createActionToolbar()
      validate()
      repaint()
    }
  }

  public override fun updateVariablesView() {
    val store = JupyterStandaloneVariablesViewStore.getInstance(project)

    store.getOrCreateVariablesView(notebookFile)?.let {
      variablesView = it
    }
  }

  private fun createActionToolbar() {
    val actionManager = ActionManager.getInstance()
    val actionGroup = actionManager.getAction("PythonJupyterVars.Toolbar") as ActionGroup
    val actionToolbar = actionManager.createActionToolbar("ToolwindowToolbar", actionGroup, false)
    actionToolbar.targetComponent = this
    add(actionToolbar.component, BorderLayout.WEST)
    // Clearing the target on disposal keeps the toolbar from holding on to this panel.
    Disposer.register(this) {
      actionToolbar.targetComponent = null
    }
    setToolbar(actionToolbar.component)
  }

  private fun createClickListener() = object : ClickListener() {
    override fun onClick(event: MouseEvent, clickCount: Int): Boolean {
      logViewUsage()
      // Returning false leaves the click unconsumed, so other handlers still receive it.
      return false
    }
  }
}
