/*
 * Declares the project-level service that tracks each notebook cell's execution progress and
 * whether the cell produced output in the current kernel session. Execution is reported in stages
 * (submitted, started, output added, stopped), and getProgressStatus reads back the resulting
 * status for a cell pointer. The companion resolves the implementation from the project's
 * services. Its hasOutputInCurrentSession helpers look up the notebook's live session through
 * JupyterRuntimeService before asking the service. The clearing methods drop tracked status for
 * running cells, for one cell, or for every cell of an editor.
 */
package com.intellij.jupyter.core.jupyter.inlays.progress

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
        /**
         * A typed user-data key holding a ZonedDateTime start time; its string id keeps it
         * distinct from other keys.
         */
        val keyStartTime = Key.create<ZonedDateTime>("com.intellij.jupyter.core.jupyter.JupyterInlayProgressStatusManager.keyStartTime")
        @JvmStatic
        fun getInstance(project: Project): JupyterInlayProgressStatusManager = project.service()

        /**
         * Returns false when the project is disposed or the file has no session; otherwise the
         * stored output marker must match this session's id, so output recorded in an earlier
         * session counts as none.
         */
        fun hasOutputInCurrentSession(project: Project, notebookVirtualFile: BackedNotebookVirtualFile, cellPointer: NotebookIntervalPointer): Boolean {
            if (project.isDisposed) return false
            val session = JupyterRuntimeService.getInstance(project).getNotebookSession(notebookVirtualFile) ?: return false
            return getInstance(project).hasOutput(cellPointer, session)
        }
        /**
         * Returns false for an editor without a project. The notebook file is resolved under a
         * read action before delegating to the project-based overload.
         */
        fun hasOutputInCurrentSession(editor: Editor, cellPointer: NotebookIntervalPointer): Boolean {
            val project = editor.project ?: return false
            val notebookVirtualFile = runReadAction { editor.getNotebookFile() }
            return hasOutputInCurrentSession(project, notebookVirtualFile, cellPointer)
        }
    }

    fun executionSubmitted(cellPointer: NotebookIntervalPointer, notebook: BackedNotebookVirtualFile)
    /**
     * The default start time is taken when the call is made, not when the kernel began running.
     */
    fun executionStarted(cellPointer: NotebookIntervalPointer, notebook: BackedNotebookVirtualFile, startTime: ZonedDateTime = ZonedDateTime.now())
    /**
     * True only if output was recorded for this cell under this exact session.
     */
    fun hasOutput(cellPointer: NotebookIntervalPointer, session: JupyterNotebookSession): Boolean
    fun outputAdded(cellPointer: NotebookIntervalPointer, session: JupyterNotebookSession)
    fun executionStopped(
      cellPointer: NotebookIntervalPointer,
      notebook: BackedNotebookVirtualFile,
      jupyterStatus: JupyterExecutionStatus,
      endTime: ZonedDateTime = ZonedDateTime.now()
    )
    /**
     * Null when nothing is tracked for the cell.
     */
    fun getProgressStatus(cellPointer: NotebookIntervalPointer): ProgressStatus?

    fun clearStatusForEachRunningCell(notebook: BackedNotebookVirtualFile)
    /**
     * Resets one cell's status whatever its current state.
     */
    fun clearStatusForCell(cellPointer: NotebookIntervalPointer, notebook: BackedNotebookVirtualFile)
    /**
     * Clears the status of every cell pointer belonging to the editor.
     */
    fun disposeEditor(editor: Editor)
}
