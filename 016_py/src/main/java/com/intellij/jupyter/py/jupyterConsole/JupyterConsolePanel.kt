/*
 * Builds the tool window panel for a Jupyter console. A vertical toolbar sits on the west side,
 * and the editor panel goes in the center once setMainPanel is called. createContent wraps the
 * panel in a tab titled with the notebook path and must run before content is read. The toolbar
 * actions act on the console editor component.
 */
package com.intellij.jupyter.py.jupyterConsole

import com.intellij.execution.console.ConsoleExecuteAction
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.helper.getRelativePathFromProjectRoot
import com.intellij.jupyter.py.jupyterConsole.actions.JupyterConsoleRestartAction
import com.intellij.jupyter.py.jupyterConsole.actions.JupyterConsoleSaveDocumentAction
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.CustomShortcutSet
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.ui.SimpleToolWindowPanel
import com.intellij.openapi.util.Disposer
import com.intellij.ui.IdeBorderFactory
import com.intellij.ui.SideBorder
import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentFactory
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel

class JupyterConsolePanel(private val consoleView: JupyterConsoleView) : SimpleToolWindowPanel(true), Disposable {

    private val notebookFile: BackedNotebookVirtualFile = consoleView.originalNotebookFile
    private val actionsPanel = JPanel(BorderLayout())
    /**
     * Accessing it before createContent throws UninitializedPropertyAccessException.
     */
    lateinit var content: Content

    init {
        actionsPanel.border = IdeBorderFactory.createBorder(SideBorder.RIGHT)
        actionsPanel.add(createActionToolBar(), BorderLayout.CENTER)
        // Runs during construction, so the toolbar exists before setMainPanel adds the center
        // component.
        add(actionsPanel, BorderLayout.WEST)
    }

    fun setMainPanel(jupyterEditorPanel: JComponent) {
        add(jupyterEditorPanel, BorderLayout.CENTER)
    }

    fun createContent(): Content {
        val contentFactory = ContentFactory.getInstance()
        // Uses the path relative to the project root when there is one, otherwise the file's full
        // path.
        val relativePathFromProjectRoot = notebookFile.file.getRelativePathFromProjectRoot(consoleView.project)?.toString()
            ?: notebookFile.file.path

        content = contentFactory.createContent(this, JupyterBundle.message("tab.title.JupyterConsole", relativePathFromProjectRoot), true)
        content.component = this
        // Disposing the content also disposes this panel.
        content.setShouldDisposeContent(true)
        // Makes the content a child of this panel, so disposing the panel disposes the tab.
        // Because of this, dispose itself can be left empty.
        Disposer.register(this, content)
        return content
    }

    private fun createActionsGroup(): DefaultActionGroup {
        val restartAction = JupyterConsoleRestartAction(consoleView)
        // Restart reuses the shortcuts of the Rerun action, but only while the console editor
        // component has focus.
        restartAction.registerCustomShortcutSet(ActionUtil.getShortcutSet("Rerun"), consoleView.consoleEditor.component)

        val executeAction = ConsoleExecuteAction(consoleView, consoleView.myJupyterConsoleActionHandler)
        // Control+Enter and Shift+Enter execute the input through the view's handler, limited to
        // the console editor.
        executeAction.registerCustomShortcutSet(CustomShortcutSet.fromString("control ENTER", "shift ENTER"), consoleView.consoleEditor.component)

        val actionGroup = DefaultActionGroup(
            executeAction,
            restartAction,
            consoleView.historyController.browseHistory,
            JupyterConsoleSaveDocumentAction(consoleView),
        )
        return actionGroup
    }

    private fun createActionToolBar(): JComponent {
        val actionGroup = createActionsGroup()
        // Passing false makes the toolbar vertical, to fit the west side.
        val toolbar = ActionManager.getInstance().createActionToolbar("JupyterConsolePanel", actionGroup, false)
        // Actions get their data context from the console editor, not from the toolbar.
        toolbar.targetComponent = consoleView.consoleEditor.component
        return toolbar.component
    }

    fun toggleToolbarVisibility(show: Boolean) {
        // Hides or shows the whole west panel and its border, not only the toolbar.
        actionsPanel.isVisible = show
    }

    override fun dispose() {}
}
