/*
 * Parses a JSON array response into its object elements, acting as a suspendable function that
 * ignores the coroutine scope it receives.
 */
package com.intellij.jupyter.core.jupyter.connections.client.rest

import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jackson
import kotlinx.coroutines.CoroutineScope

internal class JupyterRestClientGetSessionsAsyncNodesClosure(
  private val response: String,
) : suspend (CoroutineScope) -> List<ObjectNode> {
  override suspend fun invoke(scope: CoroutineScope): List<ObjectNode> {
    val nodes = jackson.readValue(response, ArrayNode::class.java)
    // Elements that are not objects, such as strings or nulls, are dropped.
    return nodes.asSequence().filterIsInstance<ObjectNode>().toList()
  }
}
