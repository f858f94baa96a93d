/*
 * Registers as a Jupyter virtual-file event listener bound to a project; its event callback body
 * is empty.
 */
package com.intellij.jupyter.py.connections.modules

import com.intellij.jupyter.core.jupyter.remote.vfs.JupyterVFileEvent
import com.intellij.openapi.project.Project

class JupyterRemoteEphemeralModuleManagerVfsListener(val project: Project) : JupyterVFileEvent.Listener {
  override fun invoke(event: JupyterVFileEvent) {
  }
}
