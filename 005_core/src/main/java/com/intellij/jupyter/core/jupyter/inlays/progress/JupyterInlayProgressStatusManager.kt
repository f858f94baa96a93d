/*
 * Declares the project-level service that tracks per-cell execution progress for notebook inlays.
 * Its callbacks cover a cell's submission, start, output and stop. The companion looks the service
 * up and offers helpers that answer whether a cell has output. Those helpers first find the
 * notebook's current kernel session through JupyterRuntimeService and then ask hasOutput for that
 * session. Output is therefore always judged per session.
 */
package com.intellij.jupyter.core.jupyter.inlays.progress

import com.intellij.jupyter.core.jupyter.helper.notebookFile
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionStatus
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.helper.getNotebookFile
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.notebooks.visualization.ui.ProgressStatus
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import java.time.ZonedDateTime

interface JupyterInlayProgressStatusManager {
  companion object {
    @JvmStatic
    fun getInstance(project: Project): JupyterInlayProgressStatusManager {
      return project.service<JupyterInlayProgressStatusManager>()
    }

    fun hasOutputInCurrentSession(project: Project,
                                  notebookVirtualFile: BackedNotebookVirtualFile,
                                  cellPointer: NotebookIntervalPointer): Boolean {
      // A disposed project answers false before any service lookup. So does a notebook with no
      // current session, so output recorded for another session is never reported here.
      if (project.isDisposed) return false

      val notebookSession = JupyterRuntimeService
                              .getInstance(project)
                              .getNotebookSession(notebookVirtualFile)
                            ?: return false

      return getInstance(project).hasOutput(cellPointer, notebookSession)
    }

    fun hasOutputInCurrentSession(editor: Editor, cellPointer: NotebookIntervalPointer): Boolean {
      val project = editor.project ?: return false
      // The editor's notebook file is read under a read action and then checked against the
      // editor's project.
      val notebookVirtualFile =
        runReadAction {
          editor.notebookFile
        }
      return hasOutputInCurrentSession(project, notebookVirtualFile, cellPointer)
    }

    /**
     * This is a user-data key for a cell's execution start time. Its fully qualified name keeps
     * Key.create from clashing with other keys.
     */
    val keyStartTime: Key<ZonedDateTime> = Key.create("com.intellij.jupyter.core.jupyter.JupyterInlayProgressStatusManager.keyStartTime")
  }

  fun executionSubmitted(cellPointer: NotebookIntervalPointer,
                         notebook: BackedNotebookVirtualFile)

  /**
   * When no startTime is given, the default is the moment this method is called, not a time
   * reported by the kernel. The same applies to endTime in executionStopped.
   */
  fun executionStarted(cellPointer: NotebookIntervalPointer,
                       notebook: BackedNotebookVirtualFile,
                       startTime: ZonedDateTime = ZonedDateTime.now())

  fun hasOutput(cellPointer: NotebookIntervalPointer,
                session: JupyterNotebookSession): Boolean

  fun outputAdded(cellPointer: NotebookIntervalPointer,
                  session: JupyterNotebookSession)

  fun executionStopped(cellPointer: NotebookIntervalPointer,
                       notebook: BackedNotebookVirtualFile,
                       jupyterStatus: JupyterExecutionStatus,
                       endTime: ZonedDateTime = ZonedDateTime.now())

  fun getProgressStatus(cellPointer: NotebookIntervalPointer): ProgressStatus?

  fun clearStatusForEachRunningCell(notebook: BackedNotebookVirtualFile)

  fun clearStatusForCell(cellPointer: NotebookIntervalPointer,
                         notebook: BackedNotebookVirtualFile)

  fun disposeEditor(editor: Editor)
}
