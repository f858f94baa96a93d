package com.intellij.jupyter.core.jupyter.connections.http

import kotlinx.coroutines.CoroutineScope

/**
 * Closes the body of the request as the caller passed it, once the request is done or has failed.
 */
internal class RedirectAwareHttpSessionExecuteAsyncClosure2(
  private val request: HttpSession.Request,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // A request without a body has nothing to close.
    request.body?.close()
  }
}
