/*
 * A variables panel for Python notebooks. It gets the notebook's debug process and frame accessor
 * from the project's JupyterVariablesService, builds a variables view from them and places it in
 * the center, with a vertical toolbar on the west. The toolbar holds a refresh action and a
 * settings popup whose loading-policy changes go to the frame accessor. It also holds a console
 * toggle, but only when a console view was given. initVariablesView can run more than once, so it
 * clears old components and the old click listener first.
 */
package com.intellij.jupyter.py.variables

import com.intellij.icons.AllIcons
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.variables.common.JupyterVarsToolWindowPanel
import com.intellij.jupyter.py.jupyterConsole.JupyterConsoleView
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.components.service
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.ui.ClickListener
import com.intellij.ui.ListenerUtil
import com.jetbrains.python.debugger.PyVariableViewSettings
import java.awt.BorderLayout
import java.awt.event.MouseEvent

internal class PythonJupyterVarsToolWindowPanel(project: Project,
                                                notebookFile: BackedNotebookVirtualFile,
                                                private val consoleView: JupyterConsoleView?) : JupyterVarsToolWindowPanel(project,
                                                                                                                           notebookFile) {
  private val variablesService get() = project.service<JupyterVariablesService>()

  override fun initVariablesView() {
    // Removing the old children and the previous click listener first means a rebuild does not
    // leave a second view or a duplicate usage logger behind.
    removeAll()
    removeClickListener()

    // If the notebook has no debug process and frame accessor, the panel stays empty and no
    // toolbar is created.
    val (debugProcess, frameAccessor) = variablesService.getStackFrameAndAccessor(notebookFile) ?: return

    variablesView = variablesService.createVariablesView(notebookFile, debugProcess)
    variablesService.createAndCallInlineCallback(notebookFile)
    variablesView?.apply {
      // Dispose the variables view together with the panel
      Disposer.register(this@PythonJupyterVarsToolWindowPanel, this)
      add(panel, BorderLayout.CENTER)
      clickListener = object : ClickListener() {
        override fun onClick(event: MouseEvent, clickCount: Int): Boolean {
          logViewUsage()
          // Returning false leaves the click unhandled, so other listeners on the panel still
          // receive it.
          return false
        }
      }
      ListenerUtil.addClickListener(panel, clickListener)
    }

    createActionToolbar(frameAccessor)
    // Components changed on a panel that may already be visible, so layout and painting are
    // redone.
    validate()
    repaint()
  }

  override fun updateVariablesView() {
    // Does nothing until initVariablesView has created a view.
    variablesView?.also {
      variablesService.updateVariablesView(notebookFile, it)
    }
  }

  fun clearInlineValuesData() {
    variablesService.clearInlineValues(notebookFile)
  }

  private fun createActionToolbar(frameAccessor: JupyterVarsFrameAccessor) {
    val toolbarActions = DefaultActionGroup()
    val toolbar = ActionManager.getInstance().createActionToolbar("PythonJupyterVarsToolWindowPanel", toolbarActions, false)

    toolbar.targetComponent = this
    add(toolbar.component, BorderLayout.WEST)

    toolbarActions.add(RefreshAction(this))

    // The true flag makes this a popup group that opens from the gear icon.
    val settings = DefaultActionGroup(JupyterBundle.message("jupyter.toolbar.variables.settings.short.name"), true)
    settings.templatePresentation.icon = AllIcons.General.GearPlain
    settings.add(PyVariableViewSettings.SimplifiedView(null))
    settings.add(PyVariableViewSettings.VariablesPolicyGroup().apply {
      // Each change to the values-loading policy tells the frame accessor to run its policy update
      // command.
      addValuesPolicyListener {
        frameAccessor.executeUpdateLoadingPolicyCommand()
      }
    })
    toolbarActions.add(settings)
    // PythonJupyterVarsToolWindowProvider passes null, so panels it creates get no console toggle.
    consoleView?.also {
      toolbarActions.add(ToggleConsoleVisibilityAction(it))
    }

    setToolbar(toolbar.component)
  }

  private class ToggleConsoleVisibilityAction(private val consoleView: JupyterConsoleView) : AnAction(null, null, AllIcons.Debugger.Console) {
    /**
     * update only reads the console's visibility flag, so it can run on a background thread.
     */
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

    override fun actionPerformed(e: AnActionEvent) {
      consoleView.setConsoleVisibility(!consoleView.isConsoleVisible)
    }

    override fun update(e: AnActionEvent) {
      if (consoleView.isConsoleVisible) {
        e.presentation.text = JupyterBundle.message("jupyter.toggle.console.hide.title")
      }
      else {
        e.presentation.text = JupyterBundle.message("jupyter.toggle.console.show.title")
      }
    }

  }

  private class RefreshAction(val view: PythonJupyterVarsToolWindowPanel) : AnAction(
    JupyterBundle.message("jupyter.refresh.variables.title"),
    JupyterBundle.message("jupyter.refresh.variables.description"),
    AllIcons.Actions.Refresh
  ) {

    override fun actionPerformed(e: AnActionEvent) {
      // The refresh runs as a background task. The notebook environment is refreshed first and the
      // view is rebuilt after, so the rebuild sees the new state. If the event has no project, the
      // refresh is skipped but the rebuild still runs.
      ProgressManager.getInstance().run(object :
                                          Task.Backgroundable(e.project, JupyterBundle.message("jupyter.refresh.variables.description")) {
        override fun run(indicator: ProgressIndicator) {
          e.project?.service<JupyterVariablesService>()?.refreshEnv(view.notebookFile)
          view.rebuildView()
        }
      })

    }
  }
}
