/*
 * Describes one piece of source code to run on a notebook's kernel, together with Options that set
 * its purpose, priority, target cell and output handling. Execution goes from doExecuteTask
 * through the overridable executeKernelTask to JupyterKernelTaskExecutor. The target cell's index
 * and JupyterCell are looked up again from the interval pointer on every read, so they follow the
 * notebook's current state.
 */
package com.intellij.jupyter.core.executor.kernel

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.task.JupyterExecutionTask
import com.intellij.jupyter.core.executor.task.JupyterTaskPurpose
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutorResult
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskPriority
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.jupyter.core.kernel.executor.JupyterTaskBaseCallback
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import kotlinx.coroutines.CoroutineScope

open class JupyterKernelTask(
  val source: String,
  val options: Options,
  val callbacks: List<JupyterTaskBaseCallback> = emptyList(),
  notebookVirtualFile: BackedNotebookVirtualFile,
  project: Project,
) : JupyterExecutionTask(notebookVirtualFile, project, priority = options.priority) {
  data class Options(
    val purpose: JupyterTaskPurpose,
    val priority: JupyterTaskPriority,
    val cellPointer: NotebookIntervalPointer?,
    val shouldNotifyWhenSubmitted: Boolean,
    val ignoreOutput: Boolean,
    val cleanOutput: Boolean,
    val silent: Boolean,
    val data: Map<Key<*>, Any?> = emptyMap(),
  ) {
    init {
      // Without a cell, the task may neither notify, produce output, clean output nor run non-silently
      if (cellPointer == null) require(!shouldNotifyWhenSubmitted && ignoreOutput && !cleanOutput && silent)
    }

    /**
     * The type of the stored value is not checked at runtime, because the generic cast is erased.
     * Null comes back only when the key is absent or maps to null, and a value of the wrong type
     * fails later where the caller uses it.
     */
    operator fun<T> get(key: Key<T>): T? {
      @Suppress("UNCHECKED_CAST")
      return data[key] as? T
    }

    companion object {
      /**
       * Options for running a visible cell: notify on submit, keep the output, clear the old
       * output, and run non-silently.
       */
      fun cellExecution(cellPointer: NotebookIntervalPointer) =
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
       * These values are exactly the ones the init check demands when there is no cell. The
       * priority defaults to HIGH.
       */
      fun silentExecution(
        priority: JupyterTaskPriority = JupyterTaskPriority.HIGH
      ) = Options(
        purpose = JupyterTaskPurpose.SERVICE,
        priority = priority,
        cellPointer = null,
        shouldNotifyWhenSubmitted = false,
        ignoreOutput = true,
        cleanOutput = false,
        silent = true
      )
    }
  }

  /**
   * This is null when there is no pointer or the pointer yields no interval. Otherwise it is the
   * interval's ordinal at the time of reading.
   */
  val cellIndex: Int?
    get() {
      val interval = options.cellPointer?.get()
      return interval?.ordinal
    }

  val jupyterCell: JupyterCell?
    get() = cellIndex?.let { notebookVirtualFile.notebook.getCell(it) }

  override suspend fun doExecuteTask(scope: CoroutineScope): JupyterTaskExecutorResult {
    return executeKernelTask(scope)
  }

  /**
   * When overrideSession is non-null, it replaces the session registered with the execution
   * manager for this file.
   */
  protected open suspend fun executeKernelTask(scope: CoroutineScope, overrideSession: JupyterNotebookSession? = null): JupyterTaskExecutorResult = JupyterKernelTaskExecutor.execute(scope, this, overrideSession)

  val isValid: Boolean
    get() = project != null

  override fun toString(): String {
    // The source is cut to 300 characters and its newlines become spaces, so the text stays on one
    // line.
    return "JupyterKernelTask(source='${source.take(300).replace('\n', ' ')}, priority=$priority'," +
           "cellIndex=$cellIndex)"
  }
}
