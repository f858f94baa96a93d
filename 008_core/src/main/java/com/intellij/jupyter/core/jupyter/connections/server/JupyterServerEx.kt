/*
 * Adds to a server a session manager and a server path, which is computed per project on demand or
 * read back from a cache.
 */
package com.intellij.jupyter.core.jupyter.connections.server

import com.intellij.jupyter.core.jupyter.connections.session.JupyterSessionManager
import com.intellij.openapi.project.Project
import java.nio.file.Path

abstract class JupyterServerEx : JupyterServer {
  abstract val sessionManager: JupyterSessionManager
  abstract suspend fun getOrCalculateServerPath(project: Project): Path?
  abstract val cachedServerPath: Path?
}
