/*
 * Extends JupyterServer with a session manager, a suspending path lookup that takes a project, and
 * a non-suspending read of a cached path.
 */
package com.intellij.jupyter.core.jupyter.connections.server

import com.intellij.jupyter.core.jupyter.connections.session.JupyterServerSessionManager
import com.intellij.openapi.project.Project
import java.nio.file.Path

abstract class JupyterServerEx : JupyterServer {
  abstract val sessionManager: JupyterServerSessionManager

  abstract suspend fun getOrCalculateServerPath(project: Project): Path?

  abstract fun getCachedServerPath(): Path?
}
