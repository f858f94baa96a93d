/*
 * Describes one run of code on a notebook's Jupyter session: its source, output handling,
 * callbacks and a deferred for the outcome. The source is a future, and the secondary constructor
 * wraps plain text as an already completed one. The project is held weakly, and a task is valid
 * only while that project exists and is not disposed.
 */
package com.intellij.jupyter.core.jupyter.connections.execution

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterExecutionCallback
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.util.containers.with
import java.lang.ref.WeakReference
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.CompletableDeferred

/**
 * resultWaiter defaults to a new deferred for each task, but copy() shares the same deferred
 * unless a new one is passed.
 */
data class JupyterExecutionTask(
  val notebookVirtualFile: BackedNotebookVirtualFile,
  val source: CompletableFuture<String>,
  val options: Options,
  val onError: suspend (Exception) -> Unit,
  val callbacks: List<JupyterExecutionCallback>,
  val virtualFileForSession: BackedNotebookVirtualFile,
  val projectReference: WeakReference<Project>,
  val resultWaiter: CompletableDeferred<Boolean> = CompletableDeferred(),
) {
  /**
   * Null both when the project was collected and when it is disposed, so isValid covers both
   * cases.
   */
  val project: Project?
    get() = projectReference.get()?.takeIf { !it.isDisposed }

  val isValid: Boolean
    get() = project != null

  /**
   * When overrideSource is given, the source text is ignored; the session file defaults to the
   * notebook file itself.
   */
  constructor(
    source: String,
    options: Options,
    onError: suspend (Exception) -> Unit = {},
    callbacks: List<JupyterExecutionCallback> = emptyList(),
    notebookVirtualFile: BackedNotebookVirtualFile,
    virtualFileForSession: BackedNotebookVirtualFile = notebookVirtualFile,
    project: Project,
    overrideSource: CompletableFuture<String>? = null,
    resultWaiter: CompletableDeferred<Boolean> = CompletableDeferred(),
  ) : this(
    notebookVirtualFile = notebookVirtualFile,
    source = overrideSource ?: CompletableFuture.completedFuture(source),
    options = options,
    onError = onError,
    callbacks = callbacks,
    virtualFileForSession = virtualFileForSession,
    projectReference = WeakReference(project),
    resultWaiter = resultWaiter,
  )

  enum class Purpose {
    CELL_EXECUTION, SILENT_EXECUTION, DEBUG
  }

  data class Options(
    val purpose: Purpose,
    val cellPointer: NotebookIntervalPointer?,
    val shouldNotifyWhenSubmitted: Boolean,
    val ignoreOutput: Boolean,
    val cleanOutput: Boolean,
    val silent: Boolean,
    val data: Map<Key<*>, Any?> = emptyMap(),
  ) {
    init {
      // Any option that notifies about, keeps, cleans or shows output needs a cell to work with
      require(cellPointer != null || !(shouldNotifyWhenSubmitted || !ignoreOutput || cleanOutput || !silent))
    }



    /**
     * The cast is unchecked, so a value stored under a mismatched key type fails only where the
     * caller uses it.
     */
    @Suppress("UNCHECKED_CAST")
    operator fun <T> get(key: Key<T>): T? = data[key] as T?

    fun <T> withData(key: Key<T>, value: T): Options = copy(data = data.with(key, value))

    companion object {
      fun cellExecution(cellPointer: NotebookIntervalPointer) = Options(
        purpose = Purpose.CELL_EXECUTION,
        cellPointer = cellPointer,
        shouldNotifyWhenSubmitted = true,
        ignoreOutput = false,
        cleanOutput = true,
        silent = false
      )

      // With no cell, every output-related flag is switched off, which is what lets the init check
      // pass.
      fun silentExecution() = Options(
        purpose = Purpose.SILENT_EXECUTION,
        cellPointer = null,
        shouldNotifyWhenSubmitted = false,
        ignoreOutput = true,
        cleanOutput = false,
        silent = true
      )
    }
  }

  /**
   * Null when there is no pointer or it no longer resolves to a cell.
   */
  val cellIndex: Int? get() = options.cellPointer?.get()?.ordinal

  /**
   * Looks up the cell by that ordinal in the notebook model.
   */
  val jupyterCell: JupyterCell? get() = cellIndex?.let { notebookVirtualFile.notebook.getCell(it) }
}
