/*
 * Version getter that always returns an empty list, reporting no versions and making no request.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.core

import com.intellij.openapi.util.Version

internal class JupyterClientImplServerVersionGetterClosure3 : suspend () -> List<Pair<JupyterClient.VersionKind, Version>> {

  override suspend fun invoke(): List<Pair<JupyterClient.VersionKind, Version>> = emptyList()
}
