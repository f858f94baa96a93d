/*
 * Batches execution-finished events and, after a quiet period, refreshes variables and runtime
 * environment state for each Python notebook that ran. executionFinished adds the file to a
 * pending set and then emits on a flow. A coroutine debounces that flow by 800 ms, drains the set
 * and handles each file. The set keeps every file reported during a burst, even though debounce
 * passes on only the last emission, and it collapses repeat runs of one notebook into one entry.
 */
package com.intellij.jupyter.py.editor.completion

import com.intellij.jupyter.core.core.api.NotebookDisposable
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterCellExecutionListener
import com.intellij.jupyter.py.editor.isPythonNotebook
import com.intellij.jupyter.py.variables.JupyterVariablesService
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch

class EnvServiceExecutionListener(private val project: Project) : JupyterCellExecutionListener {
  /**
   * tryEmit never suspends, and with 64 extra slots a full buffer drops the emission, but the file
   * is already recorded in pendingFiles.
   */
  private val triggerFlow = MutableSharedFlow<BackedNotebookVirtualFile>(extraBufferCapacity = 64)

  private val pendingFiles = LinkedHashSet<BackedNotebookVirtualFile>()

  init {
    NotebookDisposable.forProject(project).launch {
      triggerFlow
        .debounce(800)
        .collect { drainPendingFiles().forEach { handleExecutionFinished(it) } }
    }
  }

  override fun executionFinished(notebookVirtualFile: BackedNotebookVirtualFile) {
    val isPythonNotebook = ReadAction.compute<Boolean, Throwable> { isPythonNotebook(notebookVirtualFile) }

    // Avoid unnecessary state updates
    if (!isPythonNotebook) return

    // Adding before emitting ensures that the drain set off by this emission sees the file.
    synchronized(pendingFiles) { pendingFiles.add(notebookVirtualFile) }
    triggerFlow.tryEmit(notebookVirtualFile)
  }

  private fun drainPendingFiles(): List<BackedNotebookVirtualFile> = synchronized(pendingFiles) {
    pendingFiles.toList().also { pendingFiles.clear() }
  }

  private fun handleExecutionFinished(notebookVirtualFile: BackedNotebookVirtualFile) {
    // Both services are given the original notebook file, with variables updated before
    // environment state is created.
    val realNotebookVirtualFile = project.service<JupyterRuntimeEnvService>().resolveToOriginalNotebookFile(notebookVirtualFile)
    project.service<JupyterVariablesService>().onExecutionFinished(realNotebookVirtualFile)
    project.service<JupyterRuntimeEnvService>().createState(realNotebookVirtualFile)
  }
}
