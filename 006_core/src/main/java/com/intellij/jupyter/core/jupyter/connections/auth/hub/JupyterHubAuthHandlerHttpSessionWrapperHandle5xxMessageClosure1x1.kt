package com.intellij.jupyter.core.jupyter.connections.auth.hub

import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.databind.node.TextNode
import com.intellij.jupyter.core.jackson
import java.io.IOException
import kotlinx.coroutines.CoroutineScope

// Extracts the "message" text of a JSON error body, or null if there is none
internal class JupyterHubAuthHandlerHttpSessionWrapperHandle5xxMessageClosure1x1(
  private val content: String
) : suspend CoroutineScope.() -> String? {
  /**
   * Any non-object body, a missing key or a non-text value gives null, and so does unparsable JSON
   * through the IOException catch.
   */
  override suspend fun invoke(scope: CoroutineScope): String? =
    try {
      (jackson.readTree(content) as? ObjectNode)?.get("message")?.let { (it as? TextNode)?.asText() }
    }
    catch (e: IOException) {
      null
    }
}
