/*
 * Describes one request to run code in a Jupyter kernel. It bundles the source as a future, the
 * notebook and session files, callbacks, an error handler, a weakly held project and a deferred
 * result. The nested Options fix the request's purpose, its output flags and an optional target
 * cell, and they are checked when built.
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

data class JupyterExecutionTask(
  val notebookVirtualFile: BackedNotebookVirtualFile,
  val source: CompletableFuture<String>,
  val options: Options,
  val onError: (Exception) -> Unit,
  val callbacks: List<JupyterExecutionCallback>,
  val virtualFileForSession: BackedNotebookVirtualFile,
  val projectReference: WeakReference<Project>,
  val resultWaiter: CompletableDeferred<Boolean> = CompletableDeferred(),
) {
  /**
   * Wraps a plain string in an already-completed future unless overrideSource is given. The
   * session file defaults to the notebook file.
   */
  constructor(
    source: String,
    options: Options,
    onError: (Exception) -> Unit = { },
    callbacks: List<JupyterExecutionCallback> = listOf(),
    notebookVirtualFile: BackedNotebookVirtualFile,
    virtualFileForSession: BackedNotebookVirtualFile = notebookVirtualFile,
    project: Project,
    overrideSource: CompletableFuture<String>? = null,
    resultWaiter: CompletableDeferred<Boolean> = CompletableDeferred(),
  ) : this(notebookVirtualFile, overrideSource
              ?: CompletableFuture.completedFuture(source), options, onError, callbacks, virtualFileForSession, WeakReference(project), resultWaiter)

  val project: Project?
    get() {
      // Returns null both when the project has been garbage-collected and when it is disposed, so
      // isValid is false in either case.
      return projectReference.get()?.takeIf { !it.isDisposed }
    }

  val isValid: Boolean
    get() = project != null

  val cellIndex: Int?
    get() = options.cellPointer?.get()?.ordinal

  /**
   * Is null when there is no cell pointer or the pointer no longer resolves.
   */
  val jupyterCell: JupyterCell?
    get() = cellIndex?.let { notebookVirtualFile.notebook.getCell(it) }

  enum class Purpose {
    CELL_EXECUTION,
    SILENT_EXECUTION,
    DEBUG
  }

  data class Options(
    val purpose: Purpose,
    val cellPointer: NotebookIntervalPointer?,
    val shouldNotifyWhenSubmitted: Boolean,
    val ignoreOutput: Boolean,
    val cleanOutput: Boolean,
    val silent: Boolean,
    val data: Map<Key<*>, *> = mapOf<Key<*>, Any?>(),
  ) {
    init {
      // A null cellPointer passes only with shouldNotifyWhenSubmitted=false, ignoreOutput=true,
      // cleanOutput=false and silent=true, as silentExecution() sets. The flags set by
      // cellExecution() require a pointer.
      require(!((shouldNotifyWhenSubmitted || !ignoreOutput || cleanOutput || !silent) && cellPointer == null))
    }

    operator fun <T : Any> get(key: Key<T>): T? = data[key] as T?
    fun <T> withData(key: Key<T>, value: T): Options {
      // Because this goes through copy, the init check runs again on the new Options.
      return copy(data = this.data.with(key, value))
    }

    companion object {
      fun cellExecution(cellPointer: NotebookIntervalPointer): Options =
        Options(Purpose.CELL_EXECUTION, cellPointer, true, false, true, false)

      fun silentExecution(): Options =
        Options(Purpose.SILENT_EXECUTION, null, false, true, false, true)
    }
  }
}
