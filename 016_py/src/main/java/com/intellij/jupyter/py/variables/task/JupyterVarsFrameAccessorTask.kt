/*
 * Runs a frame accessor command as a silent kernel task at high priority and records how long it
 * took. The command's class and its optional arguments are kept only for that record. Execution
 * itself is delegated unchanged to the parent task. The result, or the exception, passes straight
 * back to the caller.
 */
package com.intellij.jupyter.py.variables.task

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.kernel.JupyterKernelSilentTask
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutorResult
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskPriority
import com.intellij.jupyter.py.stat.JupyterPyVarsFrameAccessorCollector
import com.intellij.openapi.project.Project
import com.jetbrains.python.tables.TableCommandType
import kotlinx.coroutines.CoroutineScope
import kotlin.time.Duration

/**
 * For more information about Frame Accessor APIs, you can look here: [com.jetbrains.python.tables.TableCommand]
 */
class JupyterVarsFrameAccessorTask internal constructor(
  command: String,
  val commandClass: Class<*>,
  val commandArgs: TableCommandType?,
  notebookVirtualFile: BackedNotebookVirtualFile,
  project: Project,
  timeout: Duration,
) : JupyterKernelSilentTask(
  source = command,
  notebookVirtualFile = notebookVirtualFile,
  project = project,
  timeout = timeout,
  priority = JupyterTaskPriority.HIGH
) {

  /**
   * Wall-clock milliseconds are taken around the parent's execution. The finally block logs even
   * when the parent throws or the coroutine is cancelled: a start of 1000 and an end of 1250 log a
   * duration of 250.
   */
  override suspend fun doExecuteTask(scope: CoroutineScope): JupyterTaskExecutorResult {
    val startTime = System.currentTimeMillis()
    var success = false
    try {

      val result = super.doExecuteTask(scope)

      if (result is JupyterTaskExecutorResult.FinishedSuccessfully) {
        success = true
      }

      return result
    }
    finally {
      val endTime = System.currentTimeMillis()
      val duration = endTime - startTime

      // Logging time of execution:
      if (commandArgs != null) {
        JupyterPyVarsFrameAccessorCollector.logCommandWithArgumentsExecuted(
          command = commandClass,
          argument = commandArgs,
          duration = duration
        )
      }
      else {
        JupyterPyVarsFrameAccessorCollector.logCommandExecuted(
          command = commandClass,
          duration = duration
        )
      }
    }
  }

}
