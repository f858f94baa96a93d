/*
 * A debug runner used only to start debug sessions for notebook cells directly, never through run
 * configurations: canRun is always false and execute does nothing. createDebugSession starts
 * getting the kernel session in the background, adds a breakpoint to the cell if needed, and then
 * opens the debugger tab. The debug process for that tab is built by a closure that receives the
 * still-pending session future.
 */
package com.intellij.jupyter.py.debugger.remote

import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.jupyter.core.core.api.NotebookDisposable
import com.intellij.jupyter.core.jupyter.debugger.common.DebugConnectionNotifier
import com.intellij.jupyter.core.jupyter.debugger.common.NotebookDebugRunner
import com.intellij.jupyter.py.debugger.JupyterAutoBreakpointHelper
import com.intellij.notebooks.jupyter.core.icons.JupyterCoreIcons
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.application.readAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerManager
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.async
import kotlinx.coroutines.future.asCompletableFuture
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterPsiCell

class JupyterRemoteDebugRunner : NotebookDebugRunner {

  /**
   * Connection events need no handling in this runner, so the no-op notifier is exposed.
   */
  override val connectionNotifier: DebugConnectionNotifier.DoNothing = DebugConnectionNotifier.DoNothing

  companion object {
    /**
     * The runner holds no per-session state, so one shared instance serves every caller of
     * getInstance.
     */
    private val instance: JupyterRemoteDebugRunner = JupyterRemoteDebugRunner()

    fun getInstance(): JupyterRemoteDebugRunner {
      return instance
    }
  }

  override fun getRunnerId(): String = "JupyterRemoteDebugRunner"
  override fun canRun(executorId: String, profile: RunProfile): Boolean = false
  override fun execute(environment: ExecutionEnvironment) = Unit

  override fun createDebugSession(
    project: Project,
    jupyterPsiCell: JupyterPsiCell,
    cellPointer: NotebookIntervalPointer,
    virtualFile: VirtualFile,
    connectionNotifier: DebugConnectionNotifier,
    afterCellExecuted: () -> Unit,
  ): XDebugSession {
    val psiFile = jupyterPsiCell.containingFile
    // async returns at once, so the debugger tab can open before the kernel session exists; the
    // closure waits on the resulting future.
    val executorImpl = NotebookDisposable.forProject(project).async(CoroutineName("Jupyter executor for ${psiFile.name}")) {
      // Reading the PSI file's virtual file needs a read action; if it is null, the !! throws and
      // the future completes with that error.
      val virtualFile = readAction { psiFile.virtualFile }
      JupyterExecutionManager.getInstance(project, virtualFile!!).getOrCreateSession()
    }.asCompletableFuture()
    JupyterAutoBreakpointHelper.addBreakpointToCellIfNeeded(cellPointer, project, virtualFile)
    val session = XDebuggerManager.getInstance(project).startSessionAndShowTab(
      psiFile.name,
      JupyterCoreIcons.JupyterNotebook,
      null,
      false,
      JupyterRemoteDebugRunnerCreateDebugSessionClosure(
        project,
        executorImpl,
        jupyterPsiCell,
        cellPointer
      )
    )

    return session
  }
}
