/*
 * Starts debugging one notebook cell. It logs usage, then begins getting or creating the
 * notebook's runtime session in the background. It opens a debugger tab whose process is given
 * that pending session as a future, together with the cell, its pointer and a Python debug
 * console. The runner is one shared instance and uses a notifier that does nothing. canRun rejects
 * every executor and profile, and execute does nothing, so the runner is used through
 * createDebugSession rather than through run configurations.
 */
package com.intellij.jupyter.py.debugger.remote

import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.jupyter.core.core.api.NotebookDisposable
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.debugger.common.DebugConnectionNotifier
import com.intellij.jupyter.core.jupyter.debugger.common.NotebookDebugRunner
import com.intellij.jupyter.core.jupyter.debugger.common.OutputConsumer
import com.intellij.jupyter.py.debugger.remote.statistics.JupyterRemoteDebuggerUsageCollector
import com.intellij.notebooks.jupyter.core.icons.JupyterCoreIcons
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.application.readAction
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugProcessStarter
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerManager
import com.jetbrains.python.console.PyDebugConsoleBuilder
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.async
import kotlinx.coroutines.future.asCompletableFuture
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterPsiCell

class JupyterRemoteDebugRunner : NotebookDebugRunner {
  companion object {
    /**
     * This single instance is what PythonJupyterRemoteDebugRunner returns for every suitable
     * notebook.
     */
    val instance = JupyterRemoteDebugRunner()
  }

  override fun getRunnerId(): String = "JupyterRemoteDebugRunner"

  override val connectionNotifier: DebugConnectionNotifier.DoNothing
    get() = DebugConnectionNotifier.DoNothing

  override fun createDebugSession(
    project: Project,
    cell: JupyterPsiCell,
    cellPointer: NotebookIntervalPointer,
    connectionNotifier: DebugConnectionNotifier,
    output: OutputConsumer?,
    afterCellExecuted: () -> Unit,
  ): XDebugSession {
    JupyterRemoteDebuggerUsageCollector.logJupyterRemoteDebuggerIsUsed(project)
    val file = cell.containingFile
    // The session lookup runs as a coroutine in the project's notebook scope, so this method
    // returns without waiting. Converting the Deferred to a CompletableFuture lets the debug
    // process wait for the session itself.
    val virtualFile = NotebookDisposable.forProject(project).async(CoroutineName("Jupyter executor for ${file.name}")) {
      val runtimeService = JupyterRuntimeService.getInstance(project)
      // Reading the PSI file's virtual file needs a read lock, which this coroutine does not
      // otherwise hold.
      val vFile = readAction { file.virtualFile }
      runtimeService.getOrCreateSession(BackedNotebookVirtualFile.create(vFile))
    }.asCompletableFuture()
    return XDebuggerManager.getInstance(project).startSessionAndShowTab(
      file.name,
      JupyterCoreIcons.JupyterNotebook,
      null,
      false,
      object : XDebugProcessStarter() {
        override fun start(session: XDebugSession): XDebugProcess {
          // Each debug session gets its own new Python debug console, which is handed to the
          // process.
          val debugConsoleView = PyDebugConsoleBuilder(project, null).console
          return JupyterRemoteDebugProcess(session, virtualFile, cell, cellPointer, debugConsoleView)
        }
      })
  }

  override fun canRun(executorId: String, profile: RunProfile): Boolean {
    // Returning false for every executor and profile keeps this runner out of ordinary
    // run-configuration launches.
    return false
  }

  override fun execute(environment: ExecutionEnvironment) {
  }
}
