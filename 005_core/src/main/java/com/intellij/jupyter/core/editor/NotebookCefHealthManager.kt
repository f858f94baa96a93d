/*
 * Shows a JCEF health notification panel above a notebook's text editor, but only when install's
 * checks pass. On construction it subscribes to health status changes, and each change replaces
 * the shown panel with one built for the new status. The first panel appears right away if the
 * notebook already has a markdown cell, or else when the first markdown cell is created. Every
 * panel is placed by showNotificationIfNecessary(status), which adds it to the file editor's top
 * components and waits if the editor component is not yet displayable.
 */
package com.intellij.jupyter.core.editor

import com.intellij.jupyter.core.editor.settings.JupyterDSettingsMarkdownRenderMode
import com.intellij.jupyter.core.editor.settings.JupyterSettings
import com.intellij.jupyter.core.jupyter.ui.onComponentAddedToHierarchy
import com.intellij.notebooks.visualization.NotebookCellLines.CellType.MARKDOWN
import com.intellij.notebooks.visualization.ui.EditorCellEventListener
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
import com.intellij.ui.jcef.JBCefNotifications
import javax.swing.SwingUtilities

/**
 * Shows the JCEF health notification on top of notebook editors. Installed on Linux only.
 */
@Suppress("UnstableApiUsage")
class NotebookCefHealthManager(private val textEditor: FileEditor,
                               private val editor: Editor) : EditorCellEventListener, Disposable {
  /**
   * The panel currently added, or null; while it is non-null, markdown cell creation adds no
   * further panel.
   */
  private var notificationPanel: EditorNotificationPanel? = null

  init {
    // The connection is tied to this disposable, so the subscription ends when the manager is
    // disposed together with its file editor.
    val connection = ApplicationManager.getApplication().messageBus.connect(this)
    connection.subscribe(JBCefHealthCheckTopic.TOPIC, object : JBCefHealthCheckTopic {
      override fun onHealthHealthStatusChanged(status: JBCefHealthMonitor.Status) {
        // Both removing the old panel and storing the new one run later on the Swing event thread.
        SwingUtilities.invokeLater {
          val panel = showNotificationIfNecessary(status)
          val notificationPanel = this@NotebookCefHealthManager.notificationPanel
          // The previously shown panel is taken down; the new one is kept if the status needs one.
          if (notificationPanel != null) {
            // If the editor has no project, editor.project!! throws here.
            FileEditorManager.getInstance(editor.project!!).removeTopComponent(textEditor, notificationPanel)
          }

          this@NotebookCefHealthManager.notificationPanel = panel
        }
      }
    })

    val notebook = getNotebook(editor)
    // A null notebook counts as having no markdown, and because the call below is null-safe, no
    // cell listener is added in that case.
    val hasMarkdown = notebook?.cells?.any { it.type == MARKDOWN } ?: false

    if (hasMarkdown) {
      // if notebook already contains markdown, show notification right away without subscription
      notificationPanel = showNotificationIfNecessary()
    }
    else {
      // otherwise wait for a markdown cell to be created
      notebook?.addCellEventsListener(this, this)
    }
  }

  override fun onEditorCellEvents(events: List<EditorCellEvent>) {
    for (event in events) {
      when (event) {
        is EditorCellEventListener.CellCreated -> {
          // The null check stops repeated markdown cell creations from stacking panels; closing a
          // panel through its close action does not reset this field.
          if (event.cell.type == MARKDOWN && notificationPanel == null) {
            notificationPanel = showNotificationIfNecessary()
          }
        }
        else -> Unit
      }
    }
  }

  /**
   * Reads the monitor's current status and passes it on.
   */
  private fun showNotificationIfNecessary(): EditorNotificationPanel? {
    val status = JBCefHealthMonitor.getInstance().status

    return showNotificationIfNecessary(status)
  }

  override fun dispose() {}

  private fun showNotificationIfNecessary(status: JBCefHealthMonitor.Status): EditorNotificationPanel? {
    // Without a project, nothing is shown and callers store null.
    val project = editor.project ?: return null
    val panel = JBCefNotifications.createEditorNotificationPanel(editor, status)
    // A null panel means nothing is added.
    if (panel != null) {
      val fileEditorManagerImpl = FileEditorManager.getInstance(project) as FileEditorManagerImpl
      panel.setCloseAction {
        fileEditorManagerImpl.removeTopComponent(textEditor, panel)
      }
      // Until the component is displayable, adding waits until it joins a hierarchy, and then the
      // add is posted to the event thread.
      if (!editor.component.isDisplayable) {
        editor.component.onComponentAddedToHierarchy {
          SwingUtilities.invokeLater {
            fileEditorManagerImpl.addTopComponent(textEditor, panel)
          }
        }
      }
      else {
        fileEditorManagerImpl.addTopComponent(textEditor, panel)
      }
    }

    return panel
  }

  companion object {
    fun install(fileEditor: FileEditor, editor: Editor) {
      // A manager is created only on Linux, in NOTEBOOK_CEF markdown mode, and when the status at
      // install time is not OK; otherwise later status changes are not watched.
      if (!SystemInfo.isLinux) return

      if (JupyterSettings.getInstance().markdownRenderMode != JupyterDSettingsMarkdownRenderMode.NOTEBOOK_CEF) return
      if (JBCefHealthMonitor.getInstance().status == JBCefHealthMonitor.Status.OK) return

      // Registering under the file editor disposes the manager and its bus connection along with
      // that editor.
      Disposer.register(fileEditor, NotebookCefHealthManager(fileEditor, editor))
    }
  }
}
