/*
 * Describes one piece of code to run on a notebook's kernel: the source text, the options that
 * control how its submission and output are handled, and callbacks for the executor. Options lets
 * a task go without a cell only when nothing needs to be written to a cell. Running the task hands
 * the whole object to JupyterKernelTaskExecutor. The cell index and cell are looked up from the
 * cell pointer each time they are read.
 */
package com.intellij.jupyter.core.jupyter.connections.execution

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.JupyterTaskPurpose
import com.intellij.jupyter.core.executor.task.JupyterExecutionTask
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.jupyter.core.kernel.executor.JupyterKernelTaskExecutor
import com.intellij.jupyter.core.kernel.executor.JupyterTaskBaseCallback
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.util.containers.with
import kotlinx.coroutines.CoroutineScope

/**
 * Task corresponds to asynchronous processing.
 * Metadata about cell is obtained from [options].
 */
open class JupyterKernelTask(
  val source: String,
  val options: Options,
  val callbacks: List<JupyterTaskBaseCallback> = listOf(),
  notebookVirtualFile: BackedNotebookVirtualFile,
  project: Project
) : JupyterExecutionTask(
  notebookVirtualFile,
  project,
  options.priority
) {
  /**
   * The four flags checked in init decide whether the task needs a target cell; data holds extra
   * values keyed by Key.
   */
  data class Options(
    val purpose: JupyterTaskPurpose,
    val priority: JupyterTaskPriority,
    val cellPointer: NotebookIntervalPointer?,
    val shouldNotifyWhenSubmitted: Boolean,
    val ignoreOutput: Boolean,
    val cleanOutput: Boolean,
    val silent: Boolean,
    val data: Map<Key<*>, Any?> = mapOf(),
  ) {
    init {
      // Any single flag that sends output to a cell makes a cell pointer mandatory. The
      // silentExecution and preExecution presets set all four the other way, so null is allowed;
      // silent = false with a null pointer makes require throw IllegalArgumentException.
      val cellOutputRequired = shouldNotifyWhenSubmitted || !ignoreOutput || cleanOutput || !silent
      require(cellPointer != null || !cellOutputRequired)
    }

    /**
     * Returns null both when the key is missing and when it maps to null; the cast is unchecked,
     * so it relies on withData pairing each Key<T> with a T.
     */
    fun <T> get(key: Key<T>): T? {
      @Suppress("UNCHECKED_CAST")
      return data[key] as T?
    }

    fun <T> withData(key: Key<T>, value: T): Options {
      // Produces a new Options through copy, so this instance keeps its old data.
      return copy(data = data.with(key, value))
    }

    companion object {
      /**
       * For Cell Execution Tasks.
       */
      fun cellExecution(cellPointer: NotebookIntervalPointer): Options =
        Options(
          purpose = JupyterTaskPurpose.CELL_EXECUTION,
          priority = JupyterTaskPriority.NORMAL,
          cellPointer = cellPointer,
          shouldNotifyWhenSubmitted = true,
          ignoreOutput = false,
          cleanOutput = true,
          silent = false
        )

      /**
       * Callback is completely ignored as cell is not about to be executed.
       */
      fun silentExecution(priority: JupyterTaskPriority = JupyterTaskPriority.HIGH): Options =
        Options(
          purpose = JupyterTaskPurpose.SERVICE,
          priority = priority,
          cellPointer = null,
          shouldNotifyWhenSubmitted = false,
          ignoreOutput = true,
          cleanOutput = false,
          silent = true
        )

      /**
       * Output is completely ignored, no cell is attached.
       */
      fun preExecution(): Options =
        Options(
          purpose = JupyterTaskPurpose.CELL_EXECUTION,
          priority = JupyterTaskPriority.NORMAL,
          cellPointer = null,
          shouldNotifyWhenSubmitted = false,
          ignoreOutput = true,
          cleanOutput = false,
          silent = true
        )
    }
  }

  /**
   * Null when no cell pointer is set or the pointer resolves to null.
   */
  val cellIndex
    get() = options.cellPointer?.get()?.ordinal

  val jupyterCell: JupyterCell?
    get() = cellIndex?.let { notebookVirtualFile.notebook.getCell(it) }

  val isValid: Boolean
    get() = project != null

  override suspend fun doExecuteTask(scope: CoroutineScope): JupyterTaskExecutorResult? {
    return JupyterKernelTaskExecutor.execute(this)
  }

  override fun toString(): String {
    // Keeps at most 300 characters and replaces line breaks with spaces, so the text stays on one
    // line.
    var cutLine = source.take(300).replace('\n', ' ')
    return "JupyterKernelTask(" +
           "source='$cutLine" +
           ", priority=$priority'" +
           ",cellIndex=$cellIndex)"
  }
}
