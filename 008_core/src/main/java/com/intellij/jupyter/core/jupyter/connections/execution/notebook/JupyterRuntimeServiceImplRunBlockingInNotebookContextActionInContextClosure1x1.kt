package com.intellij.jupyter.core.jupyter.connections.execution.notebook

import kotlinx.coroutines.CoroutineScope

/**
 * Runs [action] with the enclosing coroutine scope and returns its result.
 */
internal class JupyterRuntimeServiceImplRunBlockingInNotebookContextActionInContextClosure1x1<T>(
    private val action: suspend (CoroutineScope) -> T,
) : suspend (CoroutineScope) -> T {
    /**
     * The caller's scope is passed through unchanged, so the action runs in the same coroutine
     * context.
     */
    override suspend fun invoke(scope: CoroutineScope): T {
        return action(scope)
    }
}
