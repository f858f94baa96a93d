/*
 * Gives a name to callbacks that receive a typed request together with its reply.
 */
package com.intellij.jupyter.core.jupyter.connections.execution

typealias JupyterExecutionTypesafeCallback = (Request<MsgContent>, Reply<MsgContent>) -> Unit
