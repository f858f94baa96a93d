/*
 * Wraps code submission to the notebook's kernel as a suspend function value: invoking it sets a
 * progress text, looks up the file's execution manager and returns the kernel's output text as a
 * Result.
 */
package com.intellij.jupyter.py.connections.execution.core

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.executor.submitCodeAndWaitOutputText
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskPriority
import com.intellij.openapi.project.Project
import com.intellij.platform.util.progress.reportRawProgress
import kotlinx.coroutines.CoroutineScope

// Coroutine body that runs the given code in the notebook's kernel while reporting progress.
internal class PyJupyterRemoteVariablesExecuteCommandExecuteCommandResultClosure(
  private val project: Project,
  private val virtualFile: BackedNotebookVirtualFile,
  private val code: String,
) : suspend (CoroutineScope) -> Result<String> {
  override suspend fun invoke(scope: CoroutineScope): Result<String> = reportRawProgress { reporter ->
    reporter.text(JupyterBundle.message("progress.unpack.pycharm.lib.on.server"))
    val executionManager = JupyterExecutionManager.getInstance(project, virtualFile)

    // The code is submitted at HIGH priority and awaited; the Result from
    // submitCodeAndWaitOutputText becomes the value of reportRawProgress and so of invoke.
    executionManager.submitCodeAndWaitOutputText(code, JupyterTaskPriority.HIGH)
  }
}
