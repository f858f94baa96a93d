/*
 * Wraps a notebook session identifier string in an inline value class so it is typed apart from
 * plain strings.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.core

@JvmInline
value class JupyterNotebookSessionId(val id: String)
