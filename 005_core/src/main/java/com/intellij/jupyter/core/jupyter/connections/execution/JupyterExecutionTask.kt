/*
 * Describes one request to run source code for a notebook file: the source arrives as a future,
 * Options say how output is handled, and callbacks plus onError react to the run. The outcome is
 * completed through resultWaiter, and a mutable taskId is assigned after construction through
 * setId. The project is held weakly, so project and isValid report null or false once it is
 * collected or disposed. Cell-related lookups go through the optional cell pointer in Options.
 */
package com.intellij.jupyter.core.jupyter.connections.execution

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterExecutionCallback
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.util.containers.with
import kotlinx.coroutines.CompletableDeferred
import java.lang.ref.WeakReference
import java.util.concurrent.CompletableFuture

data class JupyterExecutionTask(

  val notebookVirtualFile: BackedNotebookVirtualFile,

  // cell source
  val source: CompletableFuture<String>,

  val options: Options,

  val onError: suspend (Exception) -> Unit,
  val callbacks: List<JupyterExecutionCallback>,

  /**
   * The file that should be associated with the execution session.
   */
  val virtualFileForSession: BackedNotebookVirtualFile,

  val projectReference: WeakReference<Project>,

  val resultWaiter: CompletableDeferred<Boolean> = CompletableDeferred(),

  var taskId: Int = 0
) {
  /**
   * Wraps a plain string in an already-completed future unless overrideSource is given, in which
   * case the string is ignored; the session file defaults to the notebook file.
   */
  constructor(
    source: String,
    options: Options,
    onError: suspend (Exception) -> Unit = {},
    callbacks: List<JupyterExecutionCallback> = listOf(),
    notebookVirtualFile: BackedNotebookVirtualFile,
    virtualFileForSession: BackedNotebookVirtualFile = notebookVirtualFile,
    project: Project,
    overrideSource: CompletableFuture<String>? = null,
    resultWaiter: CompletableDeferred<Boolean> = CompletableDeferred()
  ) : this(
    notebookVirtualFile,
    overrideSource ?: CompletableFuture.completedFuture(source),
    options,
    onError,
    callbacks,
    virtualFileForSession,
    WeakReference(project),
    resultWaiter
  )

  data class Options(
    val purpose: Purpose,
    val cellPointer: NotebookIntervalPointer?,
    val shouldNotifyWhenSubmitted: Boolean,
    val ignoreOutput: Boolean,
    val cleanOutput: Boolean,
    val silent: Boolean,
    val data: Map<Key<*>, *> = mapOf<Key<*>, Any>(),
  ) {

    init {
      // Without a cell pointer, only the fully quiet combination is accepted: no submit
      // notification, output ignored, no cleaning, silent. For example, cellExecution's flags with
      // a null pointer would throw IllegalArgumentException.
      require(cellPointer != null || !(shouldNotifyWhenSubmitted || !ignoreOutput || cleanOutput || !silent))
    }


    // The cast is unchecked, so a value stored under a key of a different type fails only where
    // the caller uses it.
    @Suppress("UNCHECKED_CAST")
    operator fun <T> get(key: Key<T>): T? = data[key] as T?
    fun <T> withData(key: Key<T>, value: T) = copy(data = data.with(key, value))

    companion object {

      fun cellExecution(cellPointer: NotebookIntervalPointer): Options =
        Options(
          Purpose.CELL_EXECUTION,
          cellPointer = cellPointer,
          shouldNotifyWhenSubmitted = true,
          ignoreOutput = false,
          cleanOutput = true,
          silent = false
        )

      /**
       * Does not display results and output in cells.
       */
      fun silentExecution(): Options =
        Options(
          Purpose.SILENT_EXECUTION,
          cellPointer = null,
          shouldNotifyWhenSubmitted = false,
          ignoreOutput = true,
          cleanOutput = false,
          silent = true
        )

      // Same flags as silentExecution, but tagged CELL_EXECUTION instead of SILENT_EXECUTION.
      fun preExecution(): Options =
        Options(
          Purpose.CELL_EXECUTION,
          cellPointer = null,
          shouldNotifyWhenSubmitted = false,
          ignoreOutput = true,
          cleanOutput = false,
          silent = true
        )
    }
  }

  enum class Purpose {
    /**
     * Execution of a regular cell (not helping cell, code fragment editor, etc.)
     */
    CELL_EXECUTION,

    /**
     * Helping cells, code fragment editor, or background task (e.g. variable update, sanity check, etc.)
     */
    SILENT_EXECUTION,

    /**
     * Execution in a debugger session
     */
    DEBUG,
  }

  val project: Project?
    get() = projectReference.get()?.takeIf { !it.isDisposed }

  fun isValid(): Boolean = project != null

  /**
   * taskId is a primary-constructor property, so changing it changes equals and hashCode of this
   * data class; re-id a task before putting it into hashed collections.
   */
  fun setId(taskId: Int) {
    this.taskId = taskId;
  }

  /**
   * Null when there is no cell pointer or the pointer currently resolves to nothing.
   */
  val cellIndex: Int?
    get() = this.options.cellPointer?.get()?.ordinal

  /**
   * Looks the cell up by that ordinal in the notebook of notebookVirtualFile, not of
   * virtualFileForSession.
   */
  val jupyterCell: JupyterCell?
    get() = cellIndex?.run { this@JupyterExecutionTask.notebookVirtualFile.notebook.getCell(this) }
}
