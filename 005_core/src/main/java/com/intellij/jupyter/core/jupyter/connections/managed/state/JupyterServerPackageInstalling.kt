/*
 * Stateless singleton server state that reports neither started nor finished.
 */
package com.intellij.jupyter.core.jupyter.connections.managed.state

object JupyterServerPackageInstalling : JupyterServerState()
