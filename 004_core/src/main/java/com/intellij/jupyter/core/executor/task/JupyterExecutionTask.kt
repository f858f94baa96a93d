/*
 * Base for tasks run by the notebook execution queue: subclasses implement doExecuteTask, and
 * tasks are ordered by priority alone. The project is held only through a weak reference, so the
 * project getter can return null once it is collected.
 */
package com.intellij.jupyter.core.executor.task

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.cell.JupyterCellTask
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutorResult
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskPriority
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import java.lang.ref.WeakReference

abstract class JupyterExecutionTask(
  val notebookVirtualFile: BackedNotebookVirtualFile,
  project: Project,
  val priority: JupyterTaskPriority = JupyterTaskPriority.NORMAL,
) : Comparable<JupyterExecutionTask> {
  val projectReference: WeakReference<Project> = WeakReference(project)
  /**
   * Decided at construction from the runtime subclass: cell tasks get CELL_EXECUTION, all others
   * SERVICE.
   */
  val purpose: JupyterTaskPurpose = if (this is JupyterCellTask) JupyterTaskPurpose.CELL_EXECUTION else JupyterTaskPurpose.SERVICE

  abstract suspend fun doExecuteTask(scope: CoroutineScope): JupyterTaskExecutorResult?

  val project: Project?
    get() = projectReference.get()

  override fun compareTo(other: JupyterExecutionTask): Int {
    return priority.compareTo(other.priority)
  }
}
