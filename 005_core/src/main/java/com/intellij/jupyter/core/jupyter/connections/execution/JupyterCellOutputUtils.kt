/*
 * Clears, copies and rewrites Jupyter cell contents, and reads timestamps from kernel messages for
 * execution tasks. A cell pointer is resolved to an interval, and the interval's ordinal indexes
 * the notebook's cells. Clearing resets the outputs, execution count and start time, optionally
 * clears the per-cell status in JupyterInlayProgressStatusManager, and then calls outputUpdated so
 * views refresh. Cell and document changes run inside write actions, and clearOutputs reads its
 * pointers under a read action first. Message times are parsed by trying a list of parsers in
 * order, and an error is logged when none of them succeeds.
 */
package com.intellij.jupyter.core.jupyter.connections.execution

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.editor.getAllIntervalPointers
import com.intellij.jupyter.core.jupyter.connections.execution.callbacks.JupyterExecutionCallbackData
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterStatusMessage
import com.intellij.jupyter.core.jupyter.editor.JupyterFileEditor
import com.intellij.jupyter.core.jupyter.helper.JUPYTER_EDITOR_KEY
import com.intellij.jupyter.core.jupyter.inlays.progress.JupyterInlayProgressStatusManager
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.jupyter.core.jupyter.nbformat.outputUpdated
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.notebooks.visualization.NotebookIntervalPointerConcurrentMap
import com.intellij.openapi.application.edtWriteAction
import com.intellij.openapi.application.readAction
import com.intellij.openapi.application.writeAction
import com.intellij.openapi.application.WriteAction
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException

object JupyterCellOutputUtils {
  /**
   * Does nothing unless the task's options ask for clean output. It clears only when the task has
   * a project and its cell pointer still resolves. setExecuting is true, so the cell is marked as
   * running and its progress status is kept.
   */
  internal suspend fun clearOutputIfNecessary(task: JupyterExecutionTask) {
    if (!task.options.cleanOutput) {
      return
    }
    edtWriteAction {
      task.project?.let { project ->
        task.options.cellPointer?.get()?.ordinal?.let {
          clearOutput(project, task.notebookVirtualFile, true, task.options.cellPointer!!)
        }
      }
    }
  }

  suspend fun clearOutputs(project: Project, file: BackedNotebookVirtualFile, document: Document) {
    val service = JupyterInlayProgressStatusManager.getInstance(project)
    val notebook = file.getNotebookOrNull() ?: return

    // The pointers are read under a read action because the write action below only mutates cells.
    val cellPointers = readAction { getAllIntervalPointers(project, document) }

    writeAction {
      // Only cells of the five code-like types are reset; markdown and other cell types keep their
      // content. This relies on pointer number i belonging to cell number i in computeCells order.
      notebook.computeCells().forEachIndexed { index, cell ->
        val cellPointer = cellPointers[index]
        when (cell.cellType) {
          JupyterCellType.CODE, JupyterCellType.SQL, JupyterCellType.DATA_INPUT, JupyterCellType.DATA_WRANGLER, JupyterCellType.VISUALIZATION -> {
            cell.outputs = null
            cell.executionCount = null
            cell.executionStartTime = null
            service.clearStatusForCell(cellPointer, file)
            notebook.outputUpdated(cellPointer)
          }
          else -> {
          }
        }
      }
    }
  }

  /**
   * Returns silently if the pointer no longer resolves to an interval. When setExecuting is false,
   * the progress status is also cleared, so no stale indicator remains on an idle cell.
   * outputUpdated fires whenever the pointer resolves.
   */
  fun clearOutput(project: Project, notebookFile: BackedNotebookVirtualFile, setExecuting: Boolean, cellPointer: NotebookIntervalPointer) {
    val interval = cellPointer.get() ?: return
    val notebook = notebookFile.getNotebook()
    val cell = notebook.getCell(interval.ordinal)
    cell.executionCount = null
    cell.outputs = null
    cell.executing = setExecuting
    cell.executionStartTime = null
    if (!setExecuting) {
      JupyterInlayProgressStatusManager.getInstance(project).clearStatusForCell(cellPointer, notebookFile)
    }
    notebook.outputUpdated(cellPointer)
  }

  /**
   * Returns null when the cell has no outputs. Outputs without copyable text are skipped, so text
   * "a", then none, then "b" gives "a\nb".
   */
  fun getCellOutputsTextToCopy(notebookVirtualFile: BackedNotebookVirtualFile, cellIndex: Int): String? {
    val notebook = notebookVirtualFile.getNotebook()
    val outputs = notebook.getCell(cellIndex).outputs ?: return null
    return outputs.outputs
      .mapNotNull { it.getTextForCopy() }
      .joinToString("\n")
  }

  /**
   * Puts text supplied for a task's cell into the editor document. With replace, the text replaces
   * everything from the start of the first content line to the end of the last content line.
   * Otherwise a "#%%" cell marker and the text are inserted after the cell.
   */
  internal fun setNextInput(task: JupyterExecutionTask, text: String, replace: Boolean) {
    WriteAction.run<RuntimeException>({
                                        val project = task.project
                                        val cellPointer = task.options.cellPointer
                                        // Nothing happens if the task is invalid, has no project
                                        // or pointer, the pointer no longer resolves, or the first
                                        // editor for the file is not a TextEditor.
                                        if (!task.isValid || project == null) return@run

                                        if (cellPointer == null) return@run
                                        val interval = cellPointer.get() ?: return@run
                                        val editors = FileEditorManager.getInstance(project).getEditors(task.notebookVirtualFile.file)
                                        val editor = editors.firstOrNull() as? TextEditor ?: return@run
                                        val document = editor.editor.document
                                        // Computed once so that both branches use the end of the
                                        // cell's last content line.
                                        val lastOffset = document.getLineEndOffset(interval.lastContentLine)
                                        // Wrapping the change in a named write command makes it a
                                        // single command for the document.
                                        WriteCommandAction.writeCommandAction(project).withName("set_next_input").run<RuntimeException>({
                                                                                                                                         if (replace) {
                                                                                                                                           val firstOffset = document.getLineStartOffset(
                                                                                                                                             interval.firstContentLine)
                                                                                                                                           document.replaceString(firstOffset, lastOffset, text)
                                                                                                                                         } else {
                                                                                                                                           // The leading newline puts the marker on its own
                                                                                                                                           // line after the cell's last line.
                                                                                                                                           document.insertString(lastOffset, "\n#%%\n$text")
                                                                                                                                         }

                                                                                                                                       })

                                      })
  }

  internal fun updateCell(task: JupyterExecutionTask,
                          message: JupyterMessage,
                          lastTaskIdForCell: NotebookIntervalPointerConcurrentMap<Int>,
                          doUpdate: (JupyterExecutionCallbackData) -> Unit) {
    // The closure gets the task, the per-cell task-id map, the message and the callback, and its
    // work runs under the write lock.
    WriteAction.run(JupyterCellOutputUtilsUpdateCellClosure<RuntimeException>(task, lastTaskIdForCell, message, doUpdate))
  }

  /**
   * Returns false when the task has no cell pointer or the cell has no outputs. Otherwise the last
   * output is judged by AsyncOutputDetector, together with whether the progress manager has seen
   * output for this cell in the current session.
   */
  internal fun hasAsyncOutput(project: Project, task: JupyterExecutionTask, jupyterCell: JupyterCell): Boolean {
    val cellPointer: NotebookIntervalPointer = task.options.cellPointer ?: return false

    val outputs = jupyterCell.outputs ?: return false
    val lastOutput = outputs.outputs?.lastOrNull() ?: return false

    // Output is not treated as async when the task runs in a session belonging to a different
    // file.
    if (task.notebookVirtualFile != task.virtualFileForSession) return false

    val hasOutputInCurrentSession = JupyterInlayProgressStatusManager.hasOutputInCurrentSession(project, task.virtualFileForSession, cellPointer)

    return AsyncOutputDetector.isAsyncOutput(lastOutput, hasOutputInCurrentSession)
  }

  /**
   * Gathers the editors of JupyterFileEditors open for the origin file. It adds the console editor
   * stored under JUPYTER_EDITOR_KEY when its reference yields one. distinct keeps an editor from
   * appearing twice if it is found both ways.
   */
  internal fun getAllEditorsByJupyterVirtualFile(project: Project, notebookVirtualFile: BackedNotebookVirtualFile): List<Editor> {
    val fileEditorManager = FileEditorManager.getInstance(project)
    return (fileEditorManager.getAllEditors(notebookVirtualFile.getOriginFile()).toMutableSet()).filterIsInstance<JupyterFileEditor>().map { it.editor }.let { editors ->
      val jupyterConsoleEditor = (notebookVirtualFile.file.getUserData(JUPYTER_EDITOR_KEY))?.get()
      if (jupyterConsoleEditor != null) {
        editors + jupyterConsoleEditor
      } else {
        editors
      }
    }.distinct()
  }

  /**
   * Uses the start time stored in the task options first, then the parsed header date, then the
   * current time.
   */
  fun extractStartTime(task: JupyterExecutionTask, message: JupyterStatusMessage): ZonedDateTime {
    return task.options.get(JupyterInlayProgressStatusManager.keyStartTime) ?: getMessageTime(message) ?: ZonedDateTime.now()
  }

  /**
   * Returns null and logs an error when the header has no date or no parser accepts it.
   */
  internal fun getMessageTime(message: JupyterMessage): ZonedDateTime? {
    val messageDate = message.header.date
    return if (messageDate == null) {
      Logger.getInstance(JupyterCellOutputUtils::class.java).error("Message time isn't specified in the message")
      null
    } else {
      // A parser that throws DateTimeParseException yields null, so the next parser is tried, and
      // firstNotNullOfOrNull stops at the first success.
      dateTimeParsers.firstNotNullOfOrNull { formatter ->
        try {
          formatter(messageDate)
        } catch (e: DateTimeParseException) {
          null
        }
      }.apply {
        if (this == null) {
          Logger.getInstance(JupyterCellOutputUtils::class.java).error("Cannot parse message time from '$messageDate'")
        }
      }
    }
  }

  /**
   * Minute-precision pattern with a numeric offset such as +0100 and no seconds field.
   */
  private val dateWithOffsetFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mmZ")

  // Tried in order; the first parser that succeeds wins.
  private val dateTimeParsers: List<(String) -> ZonedDateTime> = listOf(
    JupyterCellOutputUtilsDateTimeParsersClosure,
    { ZonedDateTime.parse(it, dateWithOffsetFormatter) }
  )
}
