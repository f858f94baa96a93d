/*
 * Tool window panel that hosts one Jupyter console. Init wires the execute action to the console
 * editor and places an empty actions panel on the west side. setMainPanel puts the editor in the
 * centre, and createContent wraps the panel in a Content whose title uses the notebook's path. The
 * toolbar is built only when toggleToolbarVisibility shows it, and disposing the panel disposes
 * the console view.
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
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.CustomShortcutSet
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.ui.SimpleToolWindowPanel
import com.intellij.openapi.util.Disposer
import com.intellij.ui.IdeBorderFactory
import com.intellij.ui.JBColor
import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentFactory
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel

class JupyterConsolePanel(
    private val consoleView: JupyterConsoleView,
) : SimpleToolWindowPanel(true), Disposable {
  private val notebookFile: BackedNotebookVirtualFile
  private val executeAction: AnAction
  /**
   * Set only by createContent; reading it before that throws UninitializedPropertyAccessException.
   */
  lateinit var content : Content
  /**
   * Holder whose child toggleToolbarVisibility swaps; it starts empty.
   */
  private val actionsPanel: JPanel = JPanel(BorderLayout())

  companion object {
    private const val NAME = "JupyterConsolePanel"
  }

  init {
    this.notebookFile = consoleView.realNotebookVirtualFile
    this.executeAction = ConsoleExecuteAction(consoleView, consoleView.myJupyterConsoleActionHandler)
    // The shortcuts are registered on the console editor component, so they fire only when that
    // component has focus.
    executeAction.registerCustomShortcutSet(CustomShortcutSet.fromString("control ENTER", "shift ENTER"),
                                            consoleView.consoleEditor.component)
    this.add(actionsPanel, BorderLayout.WEST)
  }

  fun setMainPanel(jupyterEditorPanel: JComponent) {
    this.add(jupyterEditorPanel, BorderLayout.CENTER)
  }

  fun createContent(): Content {
    val contentFactory = ContentFactory.getInstance()
    val relativePath = getRelativePathFromProjectRoot(notebookFile.file, consoleView.project)
    // Falls back to the absolute file path when no project-relative path is found.
    val relativePathStr = relativePath?.toString() ?: notebookFile.file.path
    val content = contentFactory.createContent(this,
                                               JupyterBundle.message("tab.title.JupyterConsole", relativePathStr),
                                               true)
    content.component = this
    content.isShouldDisposeContent = true
    // Making the content a child of this panel means the content is disposed along with the panel.
    Disposer.register(this, content)
    this.content = content
    return content
  }

  private fun createActionsGroup(): DefaultActionGroup {
    // The restart action reuses whatever shortcuts are bound to the "Rerun" action.
    val consoleRestartAction = JupyterConsoleRestartAction(consoleView).apply {
      registerCustomShortcutSet(ActionUtil.getShortcutSet("Rerun"), consoleView.consoleEditor.component)
    }

    val actions: MutableList<AnAction> = ArrayList()
    actions.add(executeAction)
    actions.add(consoleRestartAction)
    actions.add(consoleView.historyController.browseHistory)
    actions.add(JupyterConsoleSaveDocumentAction(consoleView))

    val toolbarActions = DefaultActionGroup()
    toolbarActions.addAll(actions)
    return toolbarActions
  }

  private fun createActionToolBar(): JPanel {
    // false requests a vertical toolbar; the console editor is its target, so its actions take
    // their data context from that editor.
    val actionsToolbar = ActionManager.getInstance()
        .createActionToolbar(NAME, createActionsGroup(), false)
        .apply { targetComponent = consoleView.consoleEditor.component }

    actionsToolbar.component.border = IdeBorderFactory.createBorder(JBColor.border(), 4)

    val panel = JPanel(BorderLayout())
    panel.add(actionsToolbar.component, BorderLayout.WEST)
    return panel
  }
  fun toggleToolbarVisibility(show: Boolean) {
    // Clearing first keeps repeated calls from stacking toolbars; each show builds a fresh toolbar
    // and action group.
    actionsPanel.removeAll()
    if (show) {
        actionsPanel.add(createActionToolBar(), BorderLayout.WEST)
    }
    // Swing does not lay out again after its children change, so revalidate and repaint are needed
    // to show the change.
    actionsPanel.revalidate()
    actionsPanel.repaint()
  }

  override fun dispose() {
    Disposer.dispose(consoleView)
  }
}
