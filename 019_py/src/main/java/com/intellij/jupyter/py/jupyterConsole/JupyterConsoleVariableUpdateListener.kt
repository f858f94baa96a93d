/*
 * Turns Jupyter message bus events into calls to one refresh callback for a notebook's console. On
 * construction it subscribes itself on the project bus to cell-execution and runtime-process
 * topics. It queues the callback on the EDT when any cell execution starts, or when the session
 * environment of the given notebook updates. dispose disconnects the subscriptions.
 */
package com.intellij.jupyter.py.jupyterConsole

import com.intellij.jupyter.core.jupyter.connections.execution.JupyterCellExecutionListener
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionTask
import com.intellij.jupyter.core.jupyter.editor.completion.JupyterRuntimeProcessListener
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.MessageBusConnection
import com.intellij.xdebugger.frame.XValueChildrenList

class JupyterConsoleVariableUpdateListener(
    project: Project,
    private val realNotebookVirtualFile: VirtualFile,
    private val updateCallback: () -> Unit
) : JupyterCellExecutionListener, JupyterRuntimeProcessListener, Disposable {

    /**
     * The connection has no parent disposable, so dispose must be called to unsubscribe.
     */
    private val connection: MessageBusConnection = project.messageBus.connect()

    init {
        connection.subscribe(JupyterCellExecutionListener.TOPIC, this)
        connection.subscribe(JupyterRuntimeProcessListener.TOPIC, this)
    }

    override fun notebookSessionEnvironmentUpdated(virtualFile: VirtualFile, values: XValueChildrenList?) {
        // Updates for other notebooks are ignored; the values argument is not used.
        if (virtualFile == realNotebookVirtualFile) {
            updateOnEdt()
        }
    }

    /**
     * Not filtered by notebook: a task from any notebook in the project triggers a refresh.
     */
    override fun executionStarted(task: JupyterExecutionTask) {
        updateOnEdt()
    }

    override fun dispose() {
        connection.disconnect()
    }

    private fun updateOnEdt() {
        // Each event queues its own callback run on the EDT; bursts are not merged.
        ApplicationManager.getApplication().invokeLater { updateCallback() }
    }
}
