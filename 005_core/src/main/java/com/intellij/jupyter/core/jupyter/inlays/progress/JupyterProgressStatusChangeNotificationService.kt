/*
 * Shows an in-IDE notification and an OS-level notification when a notebook cell finishes after
 * running for at least the configured number of seconds. The notification carries an action that
 * opens the notebook at that cell. The task-based entry point unwraps the cell pointer and
 * delegates to the pointer-based one. That method stops early for viewer mode, an aborted run, the
 * setting turned off, a pointer that no longer resolves, a missing start time, or a run that was
 * too short; otherwise it builds the message, records usage statistics and sends.
 */
package com.intellij.jupyter.core.jupyter.inlays.progress

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.editor.settings.JupyterSettings
import com.intellij.jupyter.core.fus.JupyterFeaturesCollector
import com.intellij.jupyter.core.fus.JupyterFusCellRunStatus
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.JupyterConsoleUtil
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionStatus
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionTask
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.notification.Notification
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.ui.SystemNotifications
import com.intellij.util.concurrency.annotations.RequiresEdt
import java.time.Duration
import java.time.ZonedDateTime
import org.jetbrains.annotations.Nls

@Service(Service.Level.PROJECT)
class JupyterProgressStatusChangeNotificationService(private val project: Project) {
  companion object {
    @JvmStatic
    fun getInstance(project: Project): JupyterProgressStatusChangeNotificationService = project.service()
  }

  @RequiresEdt
  fun notifyCellExecutionFinished(task: JupyterExecutionTask,
                                  status: JupyterExecutionStatus) {
    // Tasks without a cell pointer produce no notification.
    notifyCellExecutionFinished(task.options.cellPointer ?: return, task.notebookVirtualFile, status)
  }
  @RequiresEdt
  fun notifyCellExecutionFinished(cellPointer: NotebookIntervalPointer,
                                  notebook: BackedNotebookVirtualFile,
                                  status: JupyterExecutionStatus) {
    if (JupyterConsoleUtil.isNotebookViewerMode(notebook.file)) {
      return
    }
    if (status == JupyterExecutionStatus.ABORTED) {
      return
    }
    if (!JupyterSettings.getInstance().notifyCellExecution) {
      return
    }
    // If the pointer no longer resolves to an interval, nothing is shown.
    val interval = cellPointer.get() ?: return

    // The interval's ordinal is used as the cell index in the notebook model.
    val cell = notebook.notebook.getCell(interval.ordinal)
    val startTime = cell.executionStartTime ?: return
    // A missing end time means the duration is measured up to now.
    val endTime = cell.executionEndTime ?: ZonedDateTime.now()
    val duration = Duration.between(startTime, endTime)
    // Seconds are truncated, so with a threshold of 60 a run of 59.9 s gives 59 and is skipped.
    val durationSeconds = duration.toSeconds()

    if (durationSeconds < JupyterSettings.getInstance().cellNotificationTimeSec) {
      return
    }

    val durationStr = formatDuration(duration)
    // Only ERROR yields an error notification; OK and any other non-aborted status get the success
    // message.
    val (notificationType, content) = when (status) {
      JupyterExecutionStatus.ERROR ->
        NotificationType.ERROR to JupyterBundle.message("notification.jupyter.cell.executed.err.title", durationStr)
      else -> {
        NotificationType.INFORMATION to JupyterBundle.message("notification.jupyter.cell.executed.ok.title", durationStr)
      }
    }

    // Statuses other than ERROR and OK are recorded as UNDEFINED in usage statistics.
    val fusStatus = when (status) {
      JupyterExecutionStatus.ERROR -> JupyterFusCellRunStatus.STOPPED_ERR
      JupyterExecutionStatus.OK -> JupyterFusCellRunStatus.STOPPED_OK
      else -> JupyterFusCellRunStatus.UNDEFINED
    }

    // The shown event is logged here, before sending; the click event is logged separately inside
    // the action.
    JupyterFeaturesCollector.onCellFinishedNotificationShown(fusStatus, durationSeconds)
    val action = createViewNotebookAction(notebook, cellPointer, fusStatus, durationSeconds)
    sendNotification(content, notificationType, action)
  }

  private fun sendNotification(@Nls content: String,
                               notificationType: NotificationType,
                               action: AnAction) {
    // The title is empty and the content carries the whole message. The group id "Jupyter" is the
    // same one looked up below for the OS notification.
    Notification("Jupyter", "", content, notificationType)
      .setDisplayId("cell.execution.finished")
      .also {
        it.addAction(action)
      }.notify(project)

    // The group's display id serves as the notification name for the OS-level notification,
    // alongside a fixed title and the same content.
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
    // On click, the action opens the notebook with focus and takes the first text editor among the
    // returned editors. It records the click, then moves the caret to the start of the cell's
    // first line and centers the view on it.
    return NotificationAction.createSimple(JupyterBundle.message("notification.jupyter.cell.view.notebook.action")) {
      val fileEditorManager = FileEditorManager.getInstance(project)
      val textEditor = fileEditorManager.openFile(notebook.file, true).firstNotNullOfOrNull { it as? TextEditor }
      JupyterFeaturesCollector.onClickCellFinishedNotification(fusStatus, durationSeconds)
      // The pointer is resolved again at click time. If it no longer resolves, the file is still
      // opened but the caret is left where it was.
      cellPointer.get()?.let {
        textEditor?.editor?.caretModel?.moveToLogicalPosition(
          LogicalPosition(it.lines.first, 0)
        )
        textEditor?.editor?.scrollingModel?.scrollToCaret(ScrollType.CENTER)
      }
    }
  }

  /**
   * Keeps the two largest units and truncates the rest: 45 s gives "45s", 125 s gives "2m 5s", and
   * 3725 s gives "1h 2m" with the 5 s dropped.
   */
  private fun formatDuration(diff: Duration): String {
    return if (diff < Duration.ofMinutes(1)) {
      "${diff.toSeconds()}s"
    } else if (diff < Duration.ofHours(1)) {
      "${diff.toMinutes()}m ${diff.toSecondsPart()}s"
    } else {
      "${diff.toHours()}h ${diff.toMinutesPart()}m"
    }
  }
}
