/*
 * On Linux, when markdown is rendered through JCEF and the JCEF health status is not OK, shows a
 * JCEF notification panel at the top of a notebook's file editor. The panel appears at once if
 * markdown cells exist, or when the first one is created. It is replaced each time the health
 * monitor reports a new status. The manager is disposed with the file editor, and its message bus
 * connection and cell listener are disposed with the manager.
 */
package com.intellij.jupyter.core.editor

import com.intellij.jupyter.core.editor.settings.JupyterDSSettings
import com.intellij.jupyter.core.editor.settings.JupyterDSSettings.MarkdownRenderMode
import com.intellij.jupyter.core.jupyter.ui.onComponentAddedToHierarchy
import com.intellij.notebooks.visualization.NotebookCellLines.CellType
import com.intellij.notebooks.visualization.ui.EditorCellEventListener
import com.intellij.notebooks.visualization.ui.EditorCellEventListener.CellCreated
import com.intellij.notebooks.visualization.ui.EditorCellEventListener.EditorCellEvent
import com.intellij.notebooks.visualization.ui.getNotebook
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.SystemInfo
import com.intellij.ui.EditorNotificationPanel
import com.intellij.ui.jcef.JBCefHealthMonitor
import com.intellij.ui.jcef.JBCefHealthMonitor.JBCefHealthCheckTopic
import com.intellij.ui.jcef.JBCefHealthMonitor.Status
import com.intellij.ui.jcef.JBCefNotifications
import javax.swing.SwingUtilities

class NotebookCefHealthManager(private val textEditor: FileEditor, private val editor: Editor) : EditorCellEventListener, Disposable {
  /**
   * The panel currently attached, or null; while null, a new markdown cell may still create one.
   */
  private var notificationPanel: EditorNotificationPanel? = null

  init {
    val notebook = getNotebook(editor)
    if (notebook != null) {
      // The cell listener is added only when no markdown cell exists yet, since otherwise a panel
      // is shown right away.
      if (notebook.cells.any { it.type == CellType.MARKDOWN }) {
        notificationPanel = showNotificationIfNecessary()
      }
      else notebook.addCellEventsListener(this, this)
    }

    // The message bus connection is tied to this manager, so it stays subscribed until it is
    // disposed.
    ApplicationManager.getApplication().messageBus.connect(this)
      .subscribe(JBCefHealthCheckTopic.TOPIC, object : JBCefHealthCheckTopic {
        override fun onHealthHealthStatusChanged(status: Status) {
          // Panel changes run later on the Swing event thread.
          SwingUtilities.invokeLater {
            // Builds a panel for the new status whether or not the notebook has markdown cells; a
            // null result leaves no panel.
            val panel = showNotificationIfNecessary(status)

            // The panel shown before is removed; a new one is kept only if the new status needs a
            // notification.
            if (notificationPanel != null) {
              FileEditorManager.getInstance(editor.project!!).removeTopComponent(textEditor, notificationPanel!!)
            }
            notificationPanel = panel
          }
        }
      })

    // With a markdown cell present and no panel shown yet, a panel is shown and kept in
    // notificationPanel.
    if (notebook != null && notificationPanel == null && notebook.cells.any { it.type == CellType.MARKDOWN }) {
      notificationPanel = showNotificationIfNecessary()
    }
  }

  /**
   * Only the first created markdown cell shows a panel; once notificationPanel is set, later
   * events do nothing.
   */
  override fun onEditorCellEvents(events: List<EditorCellEvent>) {
    events.forEach {
      if (it is CellCreated && it.cell.type == CellType.MARKDOWN && notificationPanel == null) {
        notificationPanel = showNotificationIfNecessary()
      }
    }
  }

  /**
   * Uses the health monitor's current status.
   */
  private fun showNotificationIfNecessary(): EditorNotificationPanel? = showNotificationIfNecessary(JBCefHealthMonitor.getInstance().status)

  /**
   * Nothing of its own to release; the bus connection and cell listener were registered with this
   * object and are disposed with it.
   */
  override fun dispose() {}

  /**
   * Returns null when the editor has no project or no panel is made for this status; otherwise the
   * panel is attached before it is returned.
   */
  private fun showNotificationIfNecessary(status: Status): EditorNotificationPanel? {
    val project = editor.project ?: return null
    return JBCefNotifications.createEditorNotificationPanel(editor, status)?.also { panel ->
      val uiPolicy = FileEditorManager.getInstance(project) as FileEditorManagerImpl
      // Closing removes the panel from the editor but leaves notificationPanel set, so cell events
      // show no new panel.
      panel.setCloseAction { uiPolicy.removeTopComponent(textEditor, panel) }

      // A component not yet displayable has no place to show the panel, so adding waits until it
      // joins a hierarchy.
      if (!editor.component.isDisplayable) {
        editor.component.onComponentAddedToHierarchy {
          SwingUtilities.invokeLater {
            uiPolicy.addTopComponent(textEditor, panel)
          }
        }
      }
      else {
        uiPolicy.addTopComponent(textEditor, panel)
      }
    }
  }

  companion object {
    fun install(fileEditor: FileEditor, editor: Editor) {
      // Does nothing on systems other than Linux.
      if (!SystemInfo.isLinux) return
      // Checked once at install time; if the status is OK here, no manager exists to react to
      // later changes.
      if (JupyterDSSettings.instance.markdownRenderMode == MarkdownRenderMode.NOTEBOOK_CEF && JBCefHealthMonitor.getInstance().status != Status.OK) {
        Disposer.register(fileEditor, NotebookCefHealthManager(fileEditor, editor))
      }
    }
  }
}
