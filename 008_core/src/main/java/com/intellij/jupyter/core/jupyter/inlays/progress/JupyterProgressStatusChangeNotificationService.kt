/*
 * Shows an in-IDE notification and an operating-system notification when a notebook cell finishes
 * after running long enough. It also adds an action that reopens the notebook at that cell.
 * notifyCellExecutionFinished drops the event when any of these holds: the file is a console, the
 * run was aborted, the setting is off, the cell pointer no longer resolves, no start time was
 * recorded, or the run was shorter than the configured threshold. Otherwise it formats the
 * duration, picks the notification type and message, records a usage statistic, and passes
 * everything to sendNotification with an action built by createViewNotebookAction. It is a
 * project-level service obtained through getInstance.
 */
package com.intellij.jupyter.core.jupyter.inlays.progress

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.editor.settings.JupyterDSSettings
import com.intellij.jupyter.core.fus.JupyterFeaturesCollector
import com.intellij.jupyter.core.fus.JupyterFusCellRunStatus
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.JupyterConsoleUtil
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionStatus
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.notification.Notification
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.notification.Notifications
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.ui.SystemNotifications
import com.intellij.util.concurrency.annotations.RequiresEdt
import org.jetbrains.annotations.Nls
import java.time.Duration
import java.time.ZonedDateTime

@Service(Service.Level.PROJECT)
class JupyterProgressStatusChangeNotificationService(private val project: Project) {

  @RequiresEdt
  fun notifyCellExecutionFinished(cellPointer: NotebookIntervalPointer, notebook: BackedNotebookVirtualFile,
                                  status: JupyterExecutionStatus) {
    // Files marked with JUPYTER_CONSOLE_KEY never produce a notification.
    if (notebook.file.getUserData(JupyterConsoleUtil.JUPYTER_CONSOLE_KEY) == true) return
    if (status == JupyterExecutionStatus.ABORTED) return

    if (!JupyterDSSettings.getInstance().notifyCellExecution) return
    // If the pointer no longer resolves to an interval, nothing is shown.
    val interval = cellPointer.get() ?: return
    val cell = notebook.notebook.getCell(interval.ordinal)
    val startTime = cell.executionStartTime ?: return
    // Without a recorded end time, the duration is measured up to this call.
    val endTime = cell.executionEndTime ?: ZonedDateTime.now()
    val duration = Duration.between(startTime, endTime)
    val durationSeconds = duration.toSeconds()
    // toSeconds truncates, so with a threshold of 10 a run of 9.9 s counts as 9 and is skipped.
    if (durationSeconds < JupyterDSSettings.getInstance().cellNotificationTimeSec) return

    val durationStr = formatDuration(duration)

    // ERROR gets an error notification; OK and any other non-aborted status get an informational
    // one.
    val (type, content) = if (status == JupyterExecutionStatus.ERROR) {
      Pair(NotificationType.ERROR, JupyterBundle.message("notification.jupyter.cell.executed.err.title", durationStr))
    }
    else {
      Pair(NotificationType.INFORMATION, JupyterBundle.message("notification.jupyter.cell.executed.ok.title", durationStr))
    }

    // Statuses other than ERROR and OK are reported to statistics as UNDEFINED.
    val fusStatus = when (status) {
      JupyterExecutionStatus.ERROR -> JupyterFusCellRunStatus.STOPPED_ERR
      JupyterExecutionStatus.OK -> JupyterFusCellRunStatus.STOPPED_OK
      else -> JupyterFusCellRunStatus.UNDEFINED
    }

    // The statistic is recorded before the notification is sent.
    JupyterFeaturesCollector.onCellFinishedNotificationShown(fusStatus, durationSeconds)
    sendNotification(content, type,
                     createViewNotebookAction(notebook, cellPointer, fusStatus, durationSeconds))
  }

  private fun sendNotification(@Nls content: String, type: NotificationType, action: AnAction) {
    // The balloon has an empty title and uses the "Jupyter" group, the same group whose display id
    // is read for the system notification below.
    val notification = Notification("Jupyter", "", content, type)
    notification.addAction(action)
    Notifications.Bus.notify(notification, project)
    SystemNotifications.getInstance().notify(
      NotificationGroupManager.getInstance().getNotificationGroup("Jupyter").displayId,
      JupyterBundle.message("notification.jupyter.cell.executed.system.notification.title"),
      content
    )
  }


  private fun createViewNotebookAction(notebook: BackedNotebookVirtualFile,
                                       cellPointer: NotebookIntervalPointer,
                                       fusStatus: JupyterFusCellRunStatus,
                                       durationSeconds: Long): AnAction {
    // The pointer is resolved again when the action is clicked, so the caret goes to wherever the
    // cell is at that time.
    return NotificationAction.createSimple(JupyterBundle.message("notification.jupyter.cell.view.notebook.action")) {
      val fileEditorManager = FileEditorManager.getInstance(project)
      val editors = fileEditorManager.openFile(notebook.file, true)
      // The first TextEditor among the opened editors is used; if there is none, the safe calls
      // skip moving the caret and scrolling.
      val textEditor = editors.filterIsInstance<TextEditor>().firstOrNull()

      JupyterFeaturesCollector.onClickCellFinishedNotification(fusStatus, durationSeconds)

      cellPointer.get()?.let {
        // The caret goes to column 0 of the cell's first line and is then scrolled to the centre
        // of the view.
        val startLine = it.lines.first
        val logicalPosition = LogicalPosition(startLine, 0)
        textEditor?.editor?.caretModel?.moveToLogicalPosition(logicalPosition)
        textEditor?.editor?.scrollingModel?.scrollToCaret(ScrollType.CENTER)
      }
    }
  }

  /**
   * Examples: 45 s gives "45s", 125 s gives "2m 5s", and 3725 s gives "1h 2m", so seconds are
   * dropped once a run reaches an hour; hours are totals, so 26 h stays "26h …".
   */
  private fun formatDuration(diff: Duration): String {
    val durationStr =
      if (diff < Duration.ofMinutes(1)) {
        diff.toSeconds().toString() + "s"
      }
      else if (diff < Duration.ofHours(1)) {
        diff.toMinutes().toString() + "m " + diff.toSecondsPart() + "s"
      }
      else {
        diff.toHours().toString() + "h " + diff.toMinutesPart() + "m"
      }
    return durationStr
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): JupyterProgressStatusChangeNotificationService {
      return project.getService(JupyterProgressStatusChangeNotificationService::class.java)
    }
  }
}
