/*
 * Serves as the fallback NotebookDebugRunner when no provider matches a notebook: its notifier
 * does nothing, createDebugSession yields no session, canRun rejects everything and execute
 * ignores its environment.
 */
package com.intellij.jupyter.core.jupyter.debugger.common

import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.XDebugSession
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterPsiCell

/**
 * Placeholder runner that creates no debug session and runs nothing
 */
class DefaultJupyterDebugRunner(val project: Project, val virtualFile: BackedNotebookVirtualFile) : NotebookDebugRunner {
    override val connectionNotifier: DebugConnectionNotifier = DebugConnectionNotifier.DoNothing

    override fun createDebugSession(
        project: Project,
        jupyterPsiCell: JupyterPsiCell,
        cellPointer: NotebookIntervalPointer,
        virtualFile: VirtualFile,
        connectionNotifier: DebugConnectionNotifier,
        output: OutputConsumer?,
        afterCellExecuted: () -> Unit,
    ): XDebugSession? {
        // Callers must handle a null session; the notifier, output consumer and afterCellExecuted
        // callback passed in are never invoked.
        return null
    }

    override fun getRunnerId(): String = "DummyDebugRunner"
    /**
     * Returning false for every executor and profile keeps the platform from choosing this runner
     * for any run configuration.
     */
    override fun canRun(executorId: String, profile: RunProfile): Boolean = false
    override fun execute(environment: ExecutionEnvironment) {}
}
