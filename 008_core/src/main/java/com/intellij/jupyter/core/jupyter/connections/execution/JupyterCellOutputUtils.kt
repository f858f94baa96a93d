/*
 * Keeps the stored output state of notebook cells in step with kernel execution. It clears outputs
 * before a run or across the whole notebook, builds copyable output text, applies set_next_input
 * edits to the editor document, and wraps callback updates with a flag saying whether the task is
 * still the latest one for its cell. Each cell is reached through an interval pointer whose
 * ordinal indexes the notebook's cells, and most operations do nothing once that pointer no longer
 * resolves. Cell mutations run inside write actions.
 */
package com.intellij.jupyter.core.jupyter.connections.execution

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.core.cellTypeProvider
import com.intellij.jupyter.core.editor.getAllIntervalPointers
import com.intellij.jupyter.core.jupyter.connections.execution.callbacks.JupyterExecutionCallbackData
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.editor.JupyterFileEditor
import com.intellij.jupyter.core.jupyter.helper.JUPYTER_EDITOR_KEY
import com.intellij.jupyter.core.jupyter.inlays.progress.JupyterInlayProgressStatusManager
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.jupyter.core.jupyter.nbformat.outputUpdated
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.notebooks.visualization.NotebookIntervalPointerConcurrentMap
import com.intellij.openapi.application.WriteAction
import com.intellij.openapi.application.writeAction
import com.intellij.openapi.application.readAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException

object JupyterCellOutputUtils {
  /**
   * Clears cell output if [JupyterExecutionTaskOptions.cleanOutput] is set to `true`
   */
  internal suspend fun clearOutputIfNecessary(task: JupyterExecutionTask) {
    // Returns before taking the write lock when the task does not ask for a clean slate.
    if (!task.options.cleanOutput) return

    writeAction {
      val project = task.project ?: return@writeAction
      val cellPointer = task.options.cellPointer ?: return@writeAction
      // A pointer whose cell was deleted resolves to null, and the clear is skipped.
      cellPointer.get()?.ordinal ?: return@writeAction
      // Passes setExecuting = true, so the cell is marked as running and its progress status is
      // left in place.
      JupyterCellOutputUtils.clearOutput(project, task.notebookVirtualFile, true, cellPointer)
    }
  }

  /**
   * Clears the outputs of every cell in the notebook whose cell type requires it
   */
  suspend fun clearOutputs(project: Project, file: BackedNotebookVirtualFile, document: Document) {
    val notebook = file.notebookOrNull ?: return
    // Pointers are gathered under a read action and paired with cells by position, so pointer i
    // must belong to the i-th cell returned by computeCells.
    val cellPointers = readAction { getAllIntervalPointers(project, document) }
    writeAction {
      notebook.computeCells().forEachIndexed { index, jupyterCell ->
        if (jupyterCell.cellTypeProvider.needToClearOutputs())
          // Passes setExecuting = false, so the progress inlay for each cleared cell is reset as
          // well.
          clearOutput(project, file, false, cellPointers[index])
      }
    }
  }

  /**
   * Resets the execution count, outputs and start time of the cell the pointer resolves to, then
   * sets its executing flag. The callers here invoke it inside a write action.
   */
  fun clearOutput(project: Project, notebookFile: BackedNotebookVirtualFile, setExecuting: Boolean, cellPointer: NotebookIntervalPointer) {
    val cellInterval = cellPointer.get() ?: return
    val cellOrdinal = cellInterval.ordinal
    val cell = notebookFile.notebook.getCell(cellOrdinal)
    cell.executionCount = null
    cell.outputs = null
    cell.isExecuting = setExecuting
    cell.executionStartTime = null
    // A cell that is about to run keeps its progress status; otherwise the status is cleared.
    if (!setExecuting) {
      JupyterInlayProgressStatusManager.getInstance(project).clearStatusForCell(cellPointer, notebookFile)
    }
    // Notifies the notebook that this cell's output changed, so views can refresh.
    notebookFile.notebook.outputUpdated(cellPointer)
  }

  /**
   * Compose the output data to text in order to copy it
   */
  fun getCellOutputsTextToCopy(notebookVirtualFile: BackedNotebookVirtualFile, cellIndex: Int): String? {
    val cell = notebookVirtualFile.notebook.getCell(cellIndex)
    val data = cell.outputs ?: return null
    // Outputs without copyable text are dropped, so two text outputs and an image give the two
    // texts joined by one newline. An outputs object with no entries yields an empty string rather
    // than null.
    val strings = data.outputs.mapNotNull { it.textForCopy }
    return strings.joinToString(separator = "\n")
  }

  /**
   * Applies `set_next_input`: replaces the cell content or inserts a new cell after it
   */
  internal fun setNextInput(task: JupyterExecutionTask, text: String, replace: Boolean) {
    WriteAction.run<RuntimeException> {
      val project = task.project
      val cellPointer = task.options.cellPointer
      if (!task.isValid || project == null || cellPointer == null) {
        return@run
      }
      val cellInterval = cellPointer.get() ?: return@run
      val fileEditors = FileEditorManager.getInstance(project).getEditors(task.notebookVirtualFile.file)

      // Only the first editor opened on the file is used, and only if it is a TextEditor;
      // otherwise nothing is edited.
      val textEditor = fileEditors.firstOrNull() as? TextEditor ?: return@run
      val document = textEditor.editor.document

      // The end of the cell's last content line is where a replacement stops or where a new cell
      // is inserted.
      val endOffset = document.getLineEndOffset(cellInterval.lastContentLine)

      // Running the edit as a named command makes it a single undoable step.
      WriteCommandAction.writeCommandAction(project).withName("set_next_input").run<RuntimeException> {
        if (replace) {
          val startOffset = document.getLineStartOffset(cellInterval.firstContentLine)
          document.replaceString(startOffset, endOffset, text)
        } else {
          // Appends a #%% delimiter line followed by the text, which starts a new cell after the
          // current one.
          document.insertString(endOffset, "\n#%%\n" + text)
        }
      }
    }
  }

  /**
   * Runs doUpdate under a write action with callback data for the message. The isLastTaskForCell
   * flag is true only when the map's entry for the cell equals taskId; for example, taskId 3
   * against a stored 5 gives false.
   */
  internal inline fun updateCell(
    task: JupyterExecutionTask,
    taskId: Int,
    message: JupyterMessage,
    lastTaskIdForCell: NotebookIntervalPointerConcurrentMap<Int>,
    crossinline doUpdate: (JupyterExecutionCallbackData) -> Unit,
  ) {
    WriteAction.run<RuntimeException> {
      val project = task.project
      // A task without a cell pointer throws IllegalArgumentException, even when the task is
      // already invalid.
      require(task.options.cellPointer != null) { "Jupyter task without cell couldn't update output" }
      if (!task.isValid || project == null) {
        return@run
      }

      // A cell with no recorded task id counts as not last.
      val isLastTaskForCell = lastTaskIdForCell.get(task.options.cellPointer)?.let { it == taskId } ?: false
      val updateData = JupyterExecutionCallbackData(task, message, project, isLastTaskForCell)
      doUpdate(updateData)
    }
  }

  /**
   * Judges only the cell's last output. It returns false when there is no pointer, no output, or
   * when the notebook file differs from the session's file.
   */
  internal fun hasAsyncOutput(project: Project, task: JupyterExecutionTask, jupyterCell: JupyterCell): Boolean {
    val cellPointer = task.options.cellPointer ?: return false
    val outputLast = jupyterCell.outputs?.outputs?.lastOrNull() ?: return false

    if (task.notebookVirtualFile != task.virtualFileForSession) {
      return false
    }

    val isOutputListeningInCurrentSession =
      JupyterInlayProgressStatusManager.hasOutputInCurrentSession(project, task.virtualFileForSession, cellPointer)

    return AsyncOutputDetector.isAsyncOutput(outputLast, isOutputListeningInCurrentSession)
  }

  /**
   * Gathers the inner editor of each JupyterFileEditor opened on the origin file, plus any console
   * editor referenced from the backing file, with duplicates removed.
   */
  internal fun getAllEditorsByJupyterVirtualFile(project: Project, notebookVirtualFile: BackedNotebookVirtualFile): List<Editor> {
    val window = FileEditorManager.getInstance(project).getAllEditors(notebookVirtualFile.originFile)
    val resultSet = mutableSetOf<FileEditor>()
    // Copying into a set removes duplicate file editors before they are filtered.
    resultSet.addAll(window)
    val list = resultSet
      .mapNotNull { it as? JupyterFileEditor }
      .map { it.editor }
    val jupyterConsoleEditorReference = notebookVirtualFile.file.getUserData(JUPYTER_EDITOR_KEY)
    // The reference can be empty, in which case only the file editors are returned.
    val jupyterConsoleEditor = jupyterConsoleEditorReference?.get()

    val res = if (jupyterConsoleEditor != null) {
      (list + jupyterConsoleEditor).distinct()
    } else list.distinct()

    return res
  }

  /**
   * Returns null and logs an error both when the header carries no date and when no parser accepts
   * it.
   */
  internal fun getMessageTime(message: JupyterMessage): ZonedDateTime? {
    val timeString = message.header.date ?: run {
      thisLogger().error("Message time isn't specified in the message")
      return null
    }
    // Parsers are tried in order and the first success wins; only DateTimeParseException is
    // swallowed, so any other exception propagates.
    val time = dateTimeParsers.firstNotNullOfOrNull {
      try {
        it(timeString)
      }
      catch (e: DateTimeParseException) {
        null
      }
    }

    if (time == null) {
      thisLogger().error("Cannot parse message time from '$timeString'")
    }

    return time
  }

  /**
   * Fallback pattern for stamps with minute precision and an offset written as +HHMM.
   */
  private val dateWithOffsetFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mmZ")
  private val dateTimeParsers: List<(String) -> ZonedDateTime> = listOf(
    { timeString -> ZonedDateTime.parse(timeString) },
    { timeString -> ZonedDateTime.parse(timeString, dateWithOffsetFormatter) }
  )
}
