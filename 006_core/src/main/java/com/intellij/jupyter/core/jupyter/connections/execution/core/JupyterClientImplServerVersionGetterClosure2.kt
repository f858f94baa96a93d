/*
 * Wraps the client's JupyterHub version lookup as a no-argument suspend function and returns its
 * version-kind and version pairs unchanged.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.core

import com.intellij.openapi.util.Version

internal class JupyterClientImplServerVersionGetterClosure2(
  private val client: JupyterClientImpl
) : suspend () -> Collection<Pair<JupyterClient.VersionKind, Version>> {

  override suspend fun invoke(): Collection<Pair<JupyterClient.VersionKind, Version>> =
    client.getJupyterHubVersions()
}
