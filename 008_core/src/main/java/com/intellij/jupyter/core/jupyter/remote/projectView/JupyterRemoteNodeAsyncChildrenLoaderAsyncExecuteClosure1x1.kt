/*
 * Adapts a parameterless suspend block to a suspend function taking CoroutineScope, ignoring the
 * scope and returning the block's result.
 */
package com.intellij.jupyter.core.jupyter.remote.projectView

import kotlinx.coroutines.CoroutineScope

internal class JupyterRemoteNodeAsyncChildrenLoaderAsyncExecuteClosure1x1(private val block: suspend () -> Any?) : suspend (CoroutineScope) -> Any? {
  override suspend operator fun invoke(scope: CoroutineScope): Any? = block()
}
