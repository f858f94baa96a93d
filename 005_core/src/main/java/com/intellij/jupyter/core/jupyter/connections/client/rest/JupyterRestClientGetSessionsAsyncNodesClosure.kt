/*
 * Wraps a sessions response string in a suspending function object, so it can be passed where a
 * coroutine body taking a CoroutineScope is expected.
 */
package com.intellij.jupyter.core.jupyter.connections.client.rest

import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jackson
import kotlinx.coroutines.CoroutineScope

/** Parses the sessions response and keeps only the object entries. */
internal class JupyterRestClientGetSessionsAsyncNodesClosure(
  private val response: String,
) : suspend (CoroutineScope) -> List<ObjectNode> {
  /**
   * The scope argument is unused; [1, {"id":"a"}] yields a single node.
   */
  override suspend fun invoke(scope: CoroutineScope): List<ObjectNode> =
    jackson.readValue(response, ArrayNode::class.java).asSequence().filterIsInstance<ObjectNode>().toList()
}
