/*
 * Turns a data-input notebook cell into runnable code in two stages. First,
 * createTasksIfApplicable clears the cell's outputs and queues one task that carries the cell's
 * import metadata under a data key. Later, executeIfApplicable picks up only tasks that bear that
 * key. It resolves the file named in the metadata against the notebook's folder, generates code to
 * load it, and returns a replacement task for the same cell. When the name is blank, the path is
 * invalid, or generation does not yield exactly one cell, the replacement code is an error message
 * built for the notebook's language.
 */
package com.intellij.jupyter.core.jupyter.data.input.run

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.editor.handlers.DataInputCodeGenerationContext
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionTask
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutor
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutorResult
import com.intellij.jupyter.core.jupyter.data.input.JupyterDataInputPathWithVariableName
import com.intellij.jupyter.core.jupyter.data.input.JupyterDataInputUtil
import com.intellij.jupyter.core.jupyter.data.input.importFileMetadataOrDefault
import com.intellij.jupyter.core.jupyter.editor.JupyterCellLinesProvider
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.lang.Language
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.notebooks.visualization.getContentText
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType
import java.nio.file.InvalidPathException

private class JupyterDataInputTaskExecutor : JupyterTaskExecutor {
    override fun createTasksIfApplicable(
        project: Project,
        notebookVirtualFile: BackedNotebookVirtualFile,
        document: Document,
        cellPointer: NotebookIntervalPointer
    ): List<JupyterExecutionTask>? {
        // The pointer can no longer resolve to an interval; returning null means this executor
        // does not apply.
        val interval = cellPointer.get() ?: return null
        // Only DATA_INPUT cells are handled; any other cell type returns null.
        if (with(JupyterCellLinesProvider.Util) { interval.jupyterCellType } != JupyterCellType.DATA_INPUT) return null
        val dataInputCell = notebookVirtualFile.notebook.getCell(interval.ordinal)
        // Outputs from an earlier run are dropped before the new run starts.
        dataInputCell.outputs = null
        val metadata = JupyterDataInputGenerateCodeTaskData(dataInputCell.importFileMetadataOrDefault)
        // The code is the cell's raw text, but executeIfApplicable builds the real code from the
        // attached metadata.
        val generateCodeTask = JupyterExecutionTask(
            document.getContentText(interval).toString(),
            JupyterExecutionTask.Options.cellExecution(cellPointer)
                .withData(JupyterDataInputGenerateCodeTaskData.key, metadata),
            { JupyterNotification.displayAndLogError(project, it) },
            notebookVirtualFile = notebookVirtualFile,
            virtualFileForSession = notebookVirtualFile,
            project = project
        )
        return listOf(generateCodeTask)
    }

    override suspend fun executeIfApplicable(task: JupyterExecutionTask): JupyterTaskExecutorResult? {
        val project = task.project ?: return null
        // A task without this key was not created by createTasksIfApplicable, so null is returned
        // for it.
        val data = task.options.get(JupyterDataInputGenerateCodeTaskData.key) ?: return null
        val notebookLanguage = task.notebookVirtualFile.notebook.language

        val fileName = data.metadata.presentableFilePath
        // A null or blank name becomes an error-message cell instead of an exception.
        if (fileName.isNullOrBlank())
            return JupyterTaskExecutorResult.FinishedSuccessfully(makeTask(task, project, showError("unknown file '$fileName'", notebookLanguage)))
        val fullPath = try {
            // The name is resolved against the notebook's directory, e.g. notebook /work/a.ipynb
            // with name data/x.csv gives /work/data/x.csv.
            task.notebookVirtualFile.file.toNioPath().parent!!.resolve(fileName)
        }
        catch (e: InvalidPathException) {
            return JupyterTaskExecutorResult.FinishedSuccessfully(makeTask(task, project, showError("unknown file '$fileName'", notebookLanguage)))
        }

        // singleOrNull treats both zero and several generated cells as failure, which falls back
        // to the error message.
        val validCode = JupyterDataInputUtil.generateCells(
                task.notebookVirtualFile,
                project,
                listOf(JupyterDataInputPathWithVariableName(fullPath!!, data.metadata.variableName)),
                DataInputCodeGenerationContext.FOR_EXECUTION
        ).singleOrNull() ?: showError("unknown file '$fileName'", notebookLanguage)
        return JupyterTaskExecutorResult.FinishedSuccessfully(makeTask(task, project, validCode))
    }

    /**
     * Returns code that shows the error when run, so failures surface as cell output.
     */
    private fun showError(text: String, notebookLanguage: Language): String {
        return JupyterDataInputErrorMessageFactory.makeErrorMessage(text, notebookLanguage)!!
    }

    /**
     * No cleanup is needed here for canceled tasks.
     */
    override fun onTasksCanceled(taskWithError: JupyterExecutionTask, canceledTasks: List<JupyterExecutionTask>) {

    }

    /**
     * Nothing is interrupted by this executor.
     */
    override fun interruptExecution(project: Project, notebookVirtualFile: BackedNotebookVirtualFile) {

    }

    /**
     * The replacement task carries no data key, so executeIfApplicable returns null for it rather
     * than handling it again; it requires the original task's options to hold a cell pointer.
     */
    private fun makeTask(task: JupyterExecutionTask, project: Project, code: String): JupyterExecutionTask {
        return JupyterExecutionTask(
            code,
            JupyterExecutionTask.Options.cellExecution(task.options.cellPointer!!),
            {
                JupyterNotification.displayAndLogError(task.project, it)
            },
            notebookVirtualFile = task.notebookVirtualFile,
            virtualFileForSession = task.notebookVirtualFile,
            project = project
        )
    }
}
