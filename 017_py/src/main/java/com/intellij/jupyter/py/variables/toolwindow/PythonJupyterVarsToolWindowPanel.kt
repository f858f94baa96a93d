/*
 * Shows a notebook's variables in a tool window panel, using a per-project store that returns or
 * creates the standalone variables view for the notebook file. initVariablesView clears the panel,
 * makes a new click listener, ties the view's disposal to the panel, shows the view's component
 * with the listener attached, and adds a vertical toolbar. updateVariablesView only refreshes the
 * field.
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
import com.intellij.ui.IdeBorderFactory
import com.intellij.ui.ListenerUtil
import com.intellij.xdebugger.impl.frame.XStandaloneVariablesView
import java.awt.event.MouseEvent
import javax.swing.border.CompoundBorder

class PythonJupyterVarsToolWindowPanel(project: Project, notebookFile: BackedNotebookVirtualFile)
    : JupyterVarsToolWindowPanel(project, notebookFile) {

    /**
     * Toolbar actions read the project, file and panel from here, because the toolbar's target
     * component is this panel.
     */
    override fun uiDataSnapshot(sink: DataSink) {
        sink[PythonJupyterVarsDataKeys.PROJECT] = project
        sink[PythonJupyterVarsDataKeys.NOTEBOOK_FILE] = notebookFile
        sink[PythonJupyterVarsDataKeys.PANEL] = this
    }

    fun initVariablesView() {
        removeAll()

        // The new listener is made before the view is fetched, so it is ready to attach to the
        // view's panel below.
        removeClickListener()
        clickListener = createClickListener()

        val variablesView = JupyterStandaloneVariablesViewStore.getInstance(project).getOrCreateVariablesView(notebookFile)
        if (variablesView != null) {
            Disposer.register(this, variablesView)

            // The cast throws ClassCastException if the store returns any other view type.
            this.variablesView = variablesView as XStandaloneVariablesView
            this.variablesView?.let {
                setContent(it.panel)

                ListenerUtil.addClickListener(it.panel, clickListener)
            }

            // These steps run only when a view exists, so a null view leaves the panel empty after
            // removeAll.
            createActionToolbar()
            validate()
            repaint()
        }
    }

    fun updateVariablesView() {
        // Swaps the field only, without re-registering disposal or resetting content.
        val variablesView = JupyterStandaloneVariablesViewStore.getInstance(project).getOrCreateVariablesView(notebookFile)
        if (variablesView != null) {
            this.variablesView = variablesView as XStandaloneVariablesView
        }
    }

    private fun createActionToolbar() {
        val possibleActions = ActionManager.getInstance().getAction("PythonJupyterVars.Toolbar") as ActionGroup
        val createActionToolbar = ActionManager.getInstance().createActionToolbar("ToolwindowToolbar", possibleActions, false)
        createActionToolbar.targetComponent = this

        val toolbar = createActionToolbar.component
        toolbar.border = CompoundBorder(IdeBorderFactory.createBorder(4), toolbar.border)
        super.setToolbar(toolbar)
    }

    private fun createClickListener() : ClickListener = object : ClickListener() {
        override fun onClick(event: MouseEvent, clickCount: Int): Boolean {
            logViewUsage()
            // Returning false leaves the click unconsumed for other listeners.
            return false
        }
    }
}
