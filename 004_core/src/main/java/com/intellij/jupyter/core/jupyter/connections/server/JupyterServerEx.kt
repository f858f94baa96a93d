/*
 * Server base class that adds a suspend lookup of a per-project server path, which may be null.
 */
package com.intellij.jupyter.core.jupyter.connections.server

import com.intellij.openapi.project.Project
import java.nio.file.Path

abstract class JupyterServerEx : JupyterServer {
  abstract suspend fun getOrCalculateServerPath(project: Project): Path?
}
