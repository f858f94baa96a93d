/*
 * Reports Jupyter server, kernel and remote-connection problems to the user through IDE
 * notification balloons and modal dialogs. The suspend entry points move the work to the EDT with
 * withContext(Dispatchers.EDT, …) and pass it one of the JupyterNotification…Closure2 objects, so
 * coroutine callers never touch Swing directly. showErrorDialog is the main route: it logs the
 * error, picks a presentation by exception type, and usually ends in the exception dialog built by
 * showExceptionDialog. That dialog reuses createStackPanel and the registered
 * "OpenJupyterSettingsAction" for its optional settings button.
 */
package com.intellij.jupyter.core.jupyter.notification

import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterExecutionException
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterKernelDoesNotExistsException
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterLoginException
import com.intellij.jupyter.core.jupyter.connections.http.JupyterRestClientErrorResponseException
import com.intellij.jupyter.core.jupyter.editor.JupyterFileEditor
import com.intellij.jupyter.core.jupyter.ui.toPresentableText
import com.intellij.notification.NotificationGroup
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.observable.properties.whenPropertyChanged
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogBuilder
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.NlsContexts
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.ScrollPaneFactory
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.builder.impl.CollapsibleTitledSeparatorImpl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.Nls
import java.awt.BorderLayout
import java.util.concurrent.CancellationException
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea

object JupyterNotification {
  /**
   * Resolved once on first use and then cached, whereas the two public groups below are looked up
   * again on every access.
   */
  private val JUPYTER_RFS_NOTIFICATION_GROUP: NotificationGroup by lazy {
    NotificationGroupManager.getInstance().getNotificationGroup("Jupyter Remote Notifications")
  }

  val JUPYTER_NOTIFICATION_GROUP: NotificationGroup
    get() =
      NotificationGroupManager.getInstance().getNotificationGroup("Jupyter Server (Tool Window)")

  val EVENT_LOG_NOTIFICATION_GROUP: NotificationGroup
    get() =
      NotificationGroupManager.getInstance().getNotificationGroup("Jupyter Server (Event Log)")

  fun notifyInfo(project: Project, @Nls message: String, displayId: String) {
    JUPYTER_NOTIFICATION_GROUP.createNotification(message, NotificationType.INFORMATION)
      .setDisplayId(displayId)
      .notify(project)
  }

  fun notifyRfsInfo(project: Project, @Nls message: String, displayId: String) {
    val notification = JUPYTER_RFS_NOTIFICATION_GROUP.createNotification(message, NotificationType.INFORMATION)
      .setDisplayId(displayId)
    notification.notify(project)
  }

  /**
   * The settings action is attached only when it is registered, so a missing action just leaves it
   * out. When a throwable is given, an extra action opens the full exception dialog.
   */
  fun notifyRfsError(project: Project, @Nls message: String, displayId: String, suggestToOpenSettings: Boolean, throwable: Throwable? = null) {
    val notification = JUPYTER_RFS_NOTIFICATION_GROUP.createNotification(message, NotificationType.ERROR)
      .setDisplayId(displayId)
    if (suggestToOpenSettings) {
      val openSettingsAction = ActionManager.getInstance().getAction("OpenJupyterSettingsAction")
      if (openSettingsAction != null) {
        notification.addAction(openSettingsAction)
      }
    }
    if (throwable != null) {
      val s = JupyterBundle.message("notification.content.show.exception.action")
      notification.addAction(DumbAwareAction.create(s) {
        showExceptionDialog(project, throwable, showSettingsAction = false)
        // Expires the notification after the dialog call returns, so the balloon cannot open the
        // same dialog a second time.
        notification.expire()
      })
    }
    notification.notify(project)
  }

  /**
   * Every error is logged at warn level before a branch is chosen. The
   * TimeoutCancellationException branch must stay ahead of CancellationException because it is a
   * subclass. Timeouts therefore get a dialog, while any other cancellation is dropped silently.
   */
  suspend fun showErrorDialog(project: Project?, e: Throwable) {
    thisLogger().warn("Jupyter Connection Error", e)
    when (e) {
      is TimeoutCancellationException -> {
        showExceptionDialogAsync(project, e, false)
      }
      is CancellationException -> {
      }
      is JupyterKernelDoesNotExistsException -> {
        // A null notebook file, or a null originFile, reaches getJupyterFileEditor as null and
        // yields a null editor.
        val file = e.notebookVirtualFile?.originFile
        val jupyterFileEditor = getJupyterFileEditor(project, file)
        displayServerMessage(jupyterFileEditor, JupyterBundle.message("Jupyter.kernel.does.not.exist.balloon.message"), e.message, project, e)
      }
      is JupyterExecutionException -> {
        // customShowErrorToUser reports whether the exception already presented itself. Only when
        // it returns false does the generic dialog follow.
        val customErrorIsShown = e.customShowErrorToUser()
        if (!customErrorIsShown) {
          // show the cause when there is one
          val throwable = e.cause ?: e
          // Shown on the EDT, like the other branches.
          showExceptionDialogAsync(project, throwable)
        }
      }
      is JupyterRestClientErrorResponseException -> {
        showExceptionDialogAsync(project, e, false)
      }
      is JupyterLoginException -> {
        // Login failures are the only case that passes true here, which offers the settings button
        // so the user can correct the connection.
        showExceptionDialogAsync(project, e, true)
      }
      else -> {
        showExceptionDialogAsync(project, e, false)
      }
    }
  }

  suspend fun showErrorMessageDialog(project: Project?, @NlsContexts.DialogMessage message: String) {
    withContext(Dispatchers.EDT, JupyterNotificationShowErrorMessageDialogClosure2(project, message))
  }

  internal suspend fun displayServerMessage(
    jupyterFileEditor: JupyterFileEditor?,
    @NlsContexts.DialogMessage balloonMessage: String,
    @NlsContexts.DialogMessage dialogMessage: String?,
    project: Project?,
    exception: Throwable
  ) {
    withContext(Dispatchers.EDT, JupyterNotificationDisplayServerMessageClosure2(
      jupyterFileEditor,
      balloonMessage,
      project,
      exception
    ))
  }

  internal suspend fun showExceptionDialogAsync(
    project: Project?,
    throwable: Throwable,
    showSettingsAction: Boolean = true
  ) {
    withContext(Dispatchers.EDT, JupyterNotificationShowExceptionDialogAsyncClosure2(project, throwable, showSettingsAction))
  }

  /**
   * Builds a Swing dialog, so it runs only on the EDT, either from the notification action
   * callback or through the async wrapper. The default adds the settings button unless a caller
   * passes false.
   */
  private fun showExceptionDialog(
    project: Project?,
    throwable: Throwable,
    showSettingsAction: Boolean = true,
  ) {
    thisLogger().warn("Jupyter error dialog", throwable)
    // The full trace text is built up front but starts hidden behind a collapsed separator.
    val stack = createStackPanel(throwable.stackTraceToString())
    val dialogBuilder = DialogBuilder(project)
    val root = JPanel(BorderLayout())
    root.add(panel {
      row {
        text(toPresentableText(throwable))
      }
    }, BorderLayout.NORTH)

    val centerPanel = JPanel(BorderLayout())
    val separator = CollapsibleTitledSeparatorImpl(JupyterBundle.message("exception.dialog.stacktrace.title")).apply {
      expanded = false
    }
    centerPanel.add(separator, BorderLayout.NORTH)
    centerPanel.add(stack, BorderLayout.CENTER)
    // Hidden to match the separator's initial collapsed state. Each toggle updates visibility and
    // repacks the dialog so that its size follows the panel.
    stack.isVisible = false
    separator.expandedProperty.whenPropertyChanged {
      stack.isVisible = separator.expanded
      dialogBuilder.dialogWrapper.pack()
    }
    root.add(centerPanel)

    val jupyterSettingsAction = ActionManager.getInstance().getAction("OpenJupyterSettingsAction")

    dialogBuilder.addOkAction()
    if (showSettingsAction) {
      // When the settings action is not registered, the button falls back to the standard Cancel
      // label.
      val s = jupyterSettingsAction?.templatePresentation?.text ?: Messages.getCancelButton()
      dialogBuilder.addAction(JupyterNotificationShowExceptionDialogSettingsActionClosure1x1(project, jupyterSettingsAction, s))
    }
    dialogBuilder.setCenterPanel(root)
    dialogBuilder.setTitle(JupyterBundle.message("notification.title.jupyter"))

    dialogBuilder.show()
  }

  /**
   * A non-wrapping text area sized to about 8 rows by 50 columns, so long trace lines scroll
   * horizontally. Setting the caret to 0 keeps the top of the trace in view.
   */
  fun createStackPanel(stackTrace: String): JScrollPane {
    val stackEditor = JTextArea().apply {
      lineWrap = false
      text = stackTrace
      caretPosition = 0
      rows = 8
      columns = 50
    }
    return ScrollPaneFactory.createScrollPane(stackEditor, true)
  }

  private fun getJupyterFileEditor(project: Project?, originalFile: VirtualFile?): JupyterFileEditor? {
    if (project == null || originalFile == null) {
      return null
    }
    // Returns the first JupyterFileEditor among all editors open for the file, or null if none is
    // open.
    return FileEditorManager.getInstance(project).getAllEditors(originalFile).filterIsInstance<JupyterFileEditor>().firstOrNull()
  }

  suspend fun showReconnectedKernelIdle(filename: String) {
    withContext(Dispatchers.EDT, JupyterNotificationShowReconnectedKernelIdleClosure2(filename))
  }

  suspend fun showReconnectedKernelBusy(filename: String) {
    withContext(Dispatchers.EDT, JupyterNotificationShowReconnectedKernelBusyClosure2(filename))
  }

  /**
   * Shows a modal message directly, without switching threads, so the caller must already be on
   * the EDT.
   */
  fun notifyDisconnect(project: Project?, connectionName: String) {
    Messages.showInfoMessage(
      project,
      JupyterBundle.message("notification.disconnected.message", connectionName),
      JupyterBundle.message("notification.disconnected.title"),
    )
  }
}
