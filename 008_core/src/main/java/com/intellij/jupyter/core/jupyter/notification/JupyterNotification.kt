package com.intellij.jupyter.core.jupyter.notification

import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterKernelDoesNotExistsException
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterKernelSpecMissingException
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterLoginException
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterManagedServerExited
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterResolvableException
import com.intellij.jupyter.core.jupyter.connections.http.JupyterRestClientErrorResponseException
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.ws.JupyterWebSocketClientClosedException
import com.intellij.jupyter.core.jupyter.editor.JupyterFileEditor
import com.intellij.jupyter.core.jupyter.ui.toPresentableText
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationGroup
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.writeIntentReadAction
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.observable.properties.whenPropertyChanged
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogBuilder
import com.intellij.openapi.ui.MessageType
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.NlsContexts
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.ScrollPaneFactory
import com.intellij.ui.dsl.builder.impl.CollapsibleTitledSeparatorImpl
import org.apache.http.conn.HttpHostConnectException
import org.jetbrains.annotations.Nls
import java.awt.BorderLayout
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object JupyterNotification {

  /**
   * Looked up once on first use and cached, unlike the two groups below, which query the manager
   * on every access.
   */
  private val JUPYTER_RFS_NOTIFICATION_GROUP : NotificationGroup by lazy {
    NotificationGroupManager.getInstance().getNotificationGroup("Jupyter Remote Notifications")
  }

  val JUPYTER_NOTIFICATION_GROUP : NotificationGroup
    get() = NotificationGroupManager.getInstance().getNotificationGroup("Jupyter Server (Tool Window)")

  val EVENT_LOG_NOTIFICATION_GROUP : NotificationGroup
    get() = NotificationGroupManager.getInstance().getNotificationGroup("Jupyter Server (Event Log)")

  fun notifyInfo(project: Project, @Nls message: String, displayId: String) {
    JUPYTER_NOTIFICATION_GROUP.createNotification(message, NotificationType.INFORMATION)
      .setDisplayId(displayId)
      .notify(project)
  }

  fun notifyRfsInfo(project: Project, @Nls message: String) {
    val notification = JUPYTER_RFS_NOTIFICATION_GROUP.createNotification(message, NotificationType.INFORMATION)
    notification.notify(project)
  }

  fun notifyRfsError(project: Project, @Nls message: String, suggestToOpenSettings: Boolean, throwable: Throwable? = null) {
    val notification = JUPYTER_RFS_NOTIFICATION_GROUP.createNotification(message, NotificationType.ERROR)
    if (suggestToOpenSettings) {
      // The action may not be registered, so the notification is shown without it rather than
      // failing.
      val openSettingsAction = ActionManager.getInstance().getAction("OpenJupyterSettingsAction")
      if (openSettingsAction != null) {
        notification.addAction(openSettingsAction)
      }
    }
    if (throwable != null) {
      notification.addAction(DumbAwareAction.create(
        JupyterBundle.message("notification.content.show.exception.action")) {
        showExceptionDialog(project, throwable, false)
        // Opening the details expires the balloon, so the exception dialog is reached only once
        // from it.
        notification.expire()
      })
    }

    notification.notify(project)
  }

  fun notifyFailedToConnectWithSuggestRemove(project: Project, configId: String?) {
    // Without a config id, or once the config has been removed, there is nothing to offer
    // removing, so no notification is shown.
    if (configId == null) {
      return
    }
    val config = JupyterConnectionSettingsManager.getInstance().getConfig(configId) ?: return
    JUPYTER_NOTIFICATION_GROUP.createNotification(
      JupyterBundle.message("notification.content.failed.to.connect.to", config.name),
      MessageType.WARNING
    ).addAction(
      NotificationAction.createSimple(
        JupyterBundle.message("notification.content.remove.connection")
      ) {
        JupyterConnectionSettingsManager.getInstance().removeConfig(project, config)
      }
    ).notify(null)
  }

  suspend fun displayAndLogError(project: Project?, e: Throwable) {
    // Logging and every UI branch run on the EDT, and the when block holds a write-intent read
    // lock, so dialogs, balloons and resolve() can touch editors and models.
    withContext(Dispatchers.EDT) {
      logger<CoroutineScope>().warn("Jupyter Connection Error", e)
      writeIntentReadAction {
        when (e) {
          is JupyterKernelDoesNotExistsException -> {
            // The notebook file may be absent for this exception, so a null file leads to the
            // dialog fallback in displayKernelProblem.
            val jupyterFileEditor = getJupyterFileEditor(project, e.notebookVirtualFile?.originFile)
            displayKernelProblem(
              jupyterFileEditor,
              JupyterBundle.message("Jupyter.kernel.does.not.exist.balloon.message"),
              e.message, project, e
            )
          }

          is JupyterKernelSpecMissingException -> {
            val jupyterFileEditor = getJupyterFileEditor(project, e.notebookVirtualFile.originFile)
            displayKernelProblem(
              jupyterFileEditor,
              JupyterBundle.message("Jupyter.kernel.spec.is.missing.in.notebook.balloon.message"),
              e.message, project, e
            )
          }

          is JupyterRestClientErrorResponseException -> {
            showExceptionDialog(project, e)
          }

          is JupyterWebSocketClientClosedException,
          is JupyterManagedServerExited,
          is HttpHostConnectException -> {
            // A connection failure caused by a resolvable problem is handed over to that problem
            val rootException = e.cause as? JupyterResolvableException
            if (rootException != null) {
              rootException.resolve()
            }
            else {
              showExceptionDialog(project, e)
            }
          }

          is JupyterLoginException -> {
            showExceptionDialog(project, e)
          }

          else -> {
            // Exceptions not matched above get the dialog without the settings button, since no
            // connection setting is known to be involved.
            showExceptionDialog(project, e, false)
          }
        }
      }
    }
  }

  internal fun displayKernelProblem(
    jupyterFileEditor: JupyterFileEditor?,
    @NlsContexts.DialogMessage balloonMessage: String,
    @NlsContexts.DialogMessage dialogMessage: String?,
    project: Project?,
    exception: Throwable
  ) {
    // A balloon needs a live editor whose kernel combo box can anchor it; with no project, no
    // origin file, no open Jupyter editor or a disposed one, the full dialog is shown instead.
    if (jupyterFileEditor == null || !jupyterFileEditor.isValid) {
      showExceptionDialog(project, exception)
    }
    else {
      jupyterFileEditor.showErrorBalloonForKernelComboBoxAction(balloonMessage)
    }
  }

  suspend fun showErrorMessageDialog(project: Project?, @NlsContexts.DialogMessage message: String) {
    withContext(Dispatchers.EDT, JupyterNotificationShowErrorMessageDialogClosure2(project, message))
  }

  suspend fun showExceptionDialogAsync(project: Project?, throwable: Throwable, showSettingsAction: Boolean = true) {
    withContext(Dispatchers.EDT, JupyterNotificationShowExceptionDialogAsyncClosure2(project, throwable, showSettingsAction))
  }

  fun showExceptionDialog(project: Project?, throwable: Throwable, showSettingsAction: Boolean = true) {
    // Every dialog also logs the full throwable as a warning, so the trace is kept even if the
    // user never expands it.
    logger<JupyterNotification>().warn("Jupyter error dialog", throwable)

    val stack = createStackPanel(throwable.stackTraceToString())

    val dialogBuilder = DialogBuilder(project)
    val panel = JPanel(BorderLayout())

    val head = com.intellij.ui.dsl.builder.panel {
      row {
        text(throwable.toPresentableText())
      }
    }

    panel.add(head, BorderLayout.NORTH)

    val container = JPanel(BorderLayout())
    // The stack trace starts collapsed and hidden; each toggle of the separator syncs its
    // visibility and re-packs the dialog so the window grows or shrinks to fit.
    val separator = CollapsibleTitledSeparatorImpl(JupyterBundle.message("exception.dialog.stacktrace.title")).apply {
      expanded = false
    }
    container.add(separator, BorderLayout.NORTH)
    container.add(stack, BorderLayout.CENTER)
    stack.isVisible = false

    separator.expandedProperty.whenPropertyChanged {
      stack.isVisible = separator.expanded
      dialogBuilder.dialogWrapper.pack()
    }

    panel.add(container)

    val jupyterSettingsAction = ActionManager.getInstance().getAction("OpenJupyterSettingsAction")

    dialogBuilder.addOkAction()
    if (showSettingsAction) {
      dialogBuilder.addAction(
        JupyterNotificationShowExceptionDialogSettingsActionClosure1x1(
          project,
          jupyterSettingsAction,
          jupyterSettingsAction?.templatePresentation?.text
          ?: Messages.getCancelButton()
        ))
    }
    dialogBuilder.setCenterPanel(panel)
    dialogBuilder.setTitle(JupyterBundle.message("notification.title.jupyter"))
    dialogBuilder.show()
  }

  /**
   * Eight rows by fifty columns sets the preferred size of the scroll viewport; with wrapping off,
   * long frames scroll horizontally instead of widening the dialog.
   */
  fun createStackPanel(stackTrace: String): JScrollPane {
    val area = JTextArea().apply {
      lineWrap = false
      text = stackTrace
      // Puts the caret at the start so the view opens at the top of the trace rather than at its
      // end.
      caretPosition = 0
      rows = 8
      columns = 50
    }
    return ScrollPaneFactory.createScrollPane(area, true)
  }

  internal fun getJupyterFileEditor(project: Project?, originalFile: VirtualFile?): JupyterFileEditor? {
    if (project == null || originalFile == null) return null
    // Several editors can be open for one file; the first JupyterFileEditor among them is used,
    // and null is returned when there is none.
    val allEditors = FileEditorManager.getInstance(project).getAllEditors(originalFile)
    return allEditors.filterIsInstance<JupyterFileEditor>().firstOrNull()
  }

  suspend fun showChangeKernelNotification(project: Project, originalKernelName: String, serverKernel: String) {
    withContext(Dispatchers.EDT, JupyterNotificationShowChangeKernelNotificationClosure2(originalKernelName, serverKernel, project))
  }

  fun notifyDisconnect(project: Project?, connectionName: String) {
    Messages.showInfoMessage(
      project,
      JupyterBundle.message("notification.disconnected.message", connectionName),
      JupyterBundle.message("notification.disconnected.title"),
    )
  }
}
