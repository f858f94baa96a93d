/*
 * Reads the string held in the shared AtomicReference at invocation time, not at construction, and
 * parses it into a JsonNode tree.
 */
package com.intellij.jupyter.core.jupyter.connections.auth.hub

import com.fasterxml.jackson.databind.JsonNode
import com.intellij.jupyter.core.jackson
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope

// Parses the spawned server description collected by the session wrapper
internal class JupyterHubAuthHandlerHttpSessionWrapperAwaitServerSpawnedServerClosure1x1(
  private val content: AtomicReference<String?>
) : suspend CoroutineScope.() -> JsonNode {
  /**
   * Jackson's readTree throws on malformed JSON, so a bad body reaches the awaiting caller as an
   * exception.
   */
  override suspend fun invoke(scope: CoroutineScope): JsonNode =
    jackson.readTree(content.get())
}
