/*
 * Reacts to the end of a notebook cell run. When the run lasted at least the configured number of
 * seconds, it posts an IDE notification and a system notification whose action opens the notebook
 * at that cell. install creates one instance per editor. The instance is registered as an
 * execution listener that is removed when the instance is disposed, and its disposal is tied to
 * the editor's. Usage statistics are recorded both when the notification is shown and when its
 * action is clicked.
 */
package com.intellij.jupyter.core.jupyter.inlays.progress

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.editor.settings.JupyterSettings
import com.intellij.jupyter.core.fus.JupyterFeaturesCollector
import com.intellij.jupyter.core.fus.JupyterFusCellRunStatus
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.JupyterConsoleUtil
import com.intellij.jupyter.core.jupyter.actions.CellExecutionListener
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionStatus
import com.intellij.jupyter.core.jupyter.helper.notebookFileOrNull
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.notification.Notification
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.notification.Notifications
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.ui.SystemNotifications
import org.jetbrains.annotations.Nls
import java.time.Duration
import java.time.ZonedDateTime

internal class JupyterProgressStatusChangeNotificator(private val notebookVirtualFile: BackedNotebookVirtualFile, private val project: Project)
  : CellExecutionListener, Disposable.Default {

  companion object {
    /**
     * Does nothing in unit-test mode, or when the editor has no notebook file or project.
     * addListener gets the manager as its own disposable, and registering it under
     * editor.disposable means that closing the editor removes the listener.
     */
    fun install(editor: EditorImpl) {
      if (ApplicationManager.getApplication().isUnitTestMode) return
      val file = editor.notebookFileOrNull ?: return
      val project = editor.project ?: return
      val manager = JupyterProgressStatusChangeNotificator(file, project)
      file.notebook.listeners.cellExecutionListeners.addListener(manager, manager)
      Disposer.register(editor.disposable, manager)
    }
  }


  /**
   * Console views, aborted runs, a disabled setting, a cell pointer that no longer resolves and a
   * cell with no start time all return silently, before any timing is done.
   */
  override fun executionStopped(cellPointer: NotebookIntervalPointer, jupyterStatus: JupyterExecutionStatus, endTime: ZonedDateTime) {
    if (JupyterConsoleUtil.isJupyterConsoleView(notebookVirtualFile.file)) {
      return
    }
    if (jupyterStatus == JupyterExecutionStatus.ABORTED) return
    if (!JupyterSettings.getInstance().notifyCellExecution) return
    val interval = cellPointer.get() ?: return
    // The interval's ordinal is used as the cell index in the notebook model.
    val cell: JupyterCell = notebookVirtualFile.notebook.getCell(interval.ordinal)
    val startTime: ZonedDateTime = cell.executionStartTime ?: return
    // The cell's recorded end time is used rather than the parameter, and the current time fills
    // in when none is recorded.
    val endTime: ZonedDateTime = cell.executionEndTime ?: ZonedDateTime.now()
    val diff = java.time.Duration.between(startTime, endTime)
    // toSeconds truncates, so with a 60-second threshold a run of 59.9s gives 59 and no
    // notification, while exactly 60 notifies.
    val diffSeconds = diff.toSeconds()
    if (diffSeconds < JupyterSettings.getInstance().cellNotificationTimeSec) return

    val duration = formatDuration(diff)
    // Only ERROR gets the error type and message. Every other status that reaches this point gets
    // the information type and the success message.
    val (notificationType, content) = if (jupyterStatus == JupyterExecutionStatus.ERROR) {
      NotificationType.ERROR to JupyterBundle.message("notification.jupyter.cell.executed.err.title", duration)
    }
    else {
      NotificationType.INFORMATION to JupyterBundle.message("notification.jupyter.cell.executed.ok.title", duration)
    }
    // ABORTED has already returned, so only statuses other than ERROR and OK map to UNDEFINED
    // here.
    val fusStatus = when (jupyterStatus) {
      JupyterExecutionStatus.ERROR -> JupyterFusCellRunStatus.STOPPED_ERR
      JupyterExecutionStatus.OK -> JupyterFusCellRunStatus.STOPPED_OK
      else -> JupyterFusCellRunStatus.UNDEFINED
    }
    JupyterFeaturesCollector.onCellFinishedNotificationShown(fusStatus, diffSeconds)
    val action = createViewNotebookAction(notebookVirtualFile, cellPointer, fusStatus, diffSeconds)
    sendNotification(content, notificationType, action)
  }

  private fun sendNotification(content: @Nls String, notificationType: NotificationType, action: AnAction) {
    // The notification is in the "Jupyter" group with an empty title, so the duration text is its
    // only content.
    val notification = Notification("Jupyter", "", content, notificationType).setDisplayId("cell.execution.finished")
    notification.addAction(action)
    Notifications.Bus.notify(notification, project)
    // Also show a system notification
    SystemNotifications.getInstance().notify(NotificationGroupManager.getInstance().getNotificationGroup("Jupyter").displayId, JupyterBundle.message("notification.jupyter.cell.executed.system.notification.title"), content)
  }

  private fun createViewNotebookAction(notebook: BackedNotebookVirtualFile, cellPointer: NotebookIntervalPointer, fusStatus: JupyterFusCellRunStatus, diffSeconds: Long): AnAction {
    // Runs on click: it opens and focuses the notebook file, takes the first TextEditor, and
    // records the click.
    val viewNotebookAction = NotificationAction.createSimple(JupyterBundle.message("notification.jupyter.cell.view.notebook.action")) {
      val fileEditorManager: FileEditorManager = FileEditorManager.getInstance(project)
      val editors: Array<FileEditor> = fileEditorManager.openFile(notebook.file, true)
      val textEditor: TextEditor? = editors.filterIsInstance<TextEditor>().firstOrNull()
      JupyterFeaturesCollector.onClickCellFinishedNotification(fusStatus, diffSeconds)
      // The pointer is read again at click time, so edits made after the run are followed. If the
      // cell was deleted, the notebook opens but the caret stays put.
      val interval = cellPointer.get()
      if (interval != null) {
        val startLine = interval.lines.first
        val logicalPosition = LogicalPosition(startLine, 0)
        // The caret goes to column 0 of the cell's first line and is scrolled to the center.
        // Without a TextEditor, the safe calls skip both steps.
        textEditor?.editor?.caretModel?.moveToLogicalPosition(logicalPosition)
        textEditor?.editor?.scrollingModel?.scrollToCaret(ScrollType.CENTER)
      }
    }
    return viewNotebookAction
  }

  private fun formatDuration(diff: Duration): String {
    // Under a minute gives seconds only (45s gives "45s"). Under an hour gives minutes and seconds
    // (125s gives "2m 5s"). Longer runs give total hours and minutes with seconds dropped (3725s
    // gives "1h 2m", and 25 hours gives "25h 0m").
    return if (diff < Duration.ofMinutes(1)) {
      "${diff.toSeconds()}s"
    } else if (diff < Duration.ofHours(1)) {
      "${diff.toMinutes()}m ${diff.toSecondsPart()}s"
    } else {
      "${diff.toHours()}h ${diff.toMinutesPart()}m"
    }
  }
}
