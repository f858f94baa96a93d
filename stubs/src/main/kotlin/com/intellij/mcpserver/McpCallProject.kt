// Stand-in for the host's model-context server: the project a tool call runs for, carried in the call's coroutine context.
package com.intellij.mcpserver

import com.intellij.openapi.project.Project
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/** Run a tool call with `withContext(McpCallProject(project)) { ... }`. */
class McpCallProject(val project: Project) : AbstractCoroutineContextElement(McpCallProject) {
  companion object Key : CoroutineContext.Key<McpCallProject>
}

val CoroutineContext.project: Project
  get() = this[McpCallProject]?.project ?: error("The tool call has no project in its context")
