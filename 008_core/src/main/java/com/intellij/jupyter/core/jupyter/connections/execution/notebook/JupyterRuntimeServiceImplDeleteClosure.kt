/*
 * Disposes a notebook session and then, even if disposal throws, announces the deletion on the
 * project's runtime listener topic.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.notebook

import com.intellij.openapi.util.Disposer
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import kotlinx.coroutines.CoroutineScope

internal class JupyterRuntimeServiceImplDeleteClosure(
    private val session: JupyterNotebookSession,
    private val service: JupyterRuntimeServiceImpl,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            Disposer.dispose(session)
        }
        finally {
            // Publishing is skipped when the project or its message bus is already disposed; any
            // exception from disposal still propagates once this block finishes.
            val project = service.project
            if (!project.isDisposed) {
                val bus = project.messageBus
                if (!bus.isDisposed) {
                    val listener = bus.syncPublisher(JupyterRuntimeService.Listener.TOPIC)
                    listener?.sessionDeleted(session)
                }
            }
        }
    }
}
