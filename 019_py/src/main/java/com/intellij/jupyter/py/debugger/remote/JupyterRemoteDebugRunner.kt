/*
 * Starts a debug session for one notebook cell against a Jupyter kernel. createDebugSession
 * launches a coroutine in the project's notebook scope that resolves the cell's file inside a read
 * action and gets or creates a Jupyter runtime session, exposing the result as a
 * CompletableFuture. Without waiting on that future, it may add an automatic breakpoint to the
 * cell and then opens a debugger tab. That tab's process starter builds a Python debug console and
 * hands the future, cell and pointer to JupyterRemoteDebugProcess. Callers reach the runner
 * through the companion singleton.
 */
package com.intellij.jupyter.py.debugger.remote

import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.jupyter.core.core.api.NotebookDisposable
import com.intellij.jupyter.core.jupyter.debugger.common.DebugConnectionNotifier
import com.intellij.jupyter.core.jupyter.debugger.common.NotebookDebugRunner
import com.intellij.jupyter.core.jupyter.debugger.common.OutputConsumer
import com.intellij.jupyter.py.debugger.JupyterAutoBreakpointHelper
import com.intellij.notebooks.jupyter.core.icons.JupyterCoreIcons
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.application.readAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugProcessStarter
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.jetbrains.python.console.PyDebugConsoleBuilder
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.async
import kotlinx.coroutines.future.asCompletableFuture
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterPsiCell

internal class JupyterRemoteDebugRunner : NotebookDebugRunner {
    override val connectionNotifier = DebugConnectionNotifier.DoNothing

    override fun getRunnerId(): String {
        return "JupyterRemoteDebugRunner"
    }

    /**
     * Always false, so the run-configuration machinery never picks this runner, and execute does
     * nothing.
     */
    override fun canRun(executorId: String, profile: RunProfile): Boolean {
        return false
    }

    override fun execute(environment: ExecutionEnvironment) {
    }

    override fun createDebugSession(
        project: Project,
        jupyterPsiCell: JupyterPsiCell,
        cellPointer: NotebookIntervalPointer,
        virtualFile: VirtualFile,
        connectionNotifier: DebugConnectionNotifier,
        output: OutputConsumer?,
        afterCellExecuted: () -> Unit
    ): XDebugSession {
        val psiFile = jupyterPsiCell.containingFile
        val coroutineScope = NotebookDisposable.forProject(project)

        // The future is handed on unawaited; if no session can be obtained, error throws
        // IllegalStateException and the future completes exceptionally instead of blocking this
        // method.
        val sessionFuture =
            coroutineScope.async(CoroutineName("Jupyter executor for ${psiFile.name}")) {
                // Reading the PSI file's virtual file requires read access, hence the suspending
                // readAction inside the coroutine.
                val file = readAction { psiFile.virtualFile }
                val jupyterSession = JupyterRuntimeService.getInstance(project)
                    .getOrCreateSession(BackedNotebookVirtualFile.takeBackend(file)) ?: error("Failed to create Jupyter session")
                return@async jupyterSession
            }.asCompletableFuture()

        // Runs before the debugger session is started, so any breakpoint added here already exists
        // when the debug process is created.
        JupyterAutoBreakpointHelper.addBreakpointToCellIfNeeded(cellPointer, project, virtualFile)

        val session = XDebuggerManager.getInstance(project)
            .startSessionAndShowTab(psiFile.name, JupyterCoreIcons.JupyterNotebook, null, false, object : XDebugProcessStarter() {
                override fun start(session: XDebugSession): XDebugProcess {
                    val debugConsole = PyDebugConsoleBuilder(project, null).console
                    return JupyterRemoteDebugProcess(session, sessionFuture, jupyterPsiCell, cellPointer, debugConsole)
                }
            })

        return session
    }

    companion object {
        /**
         * Created eagerly once; getInstance returns the same object on every call.
         */
        private val instance: JupyterRemoteDebugRunner = JupyterRemoteDebugRunner()
        fun getInstance(): JupyterRemoteDebugRunner = instance
    }
}
