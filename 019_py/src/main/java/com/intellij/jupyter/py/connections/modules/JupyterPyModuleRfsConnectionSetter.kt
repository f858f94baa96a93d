/*
 * Before a Jupyter remote file connects, asks the project's ephemeral module manager to ensure a
 * module is initialized for that file.
 */
package com.intellij.jupyter.py.connections.modules

import com.intellij.jupyter.core.jupyter.remote.modules.JupyterRemoteEphemeralModuleManager
import com.intellij.jupyter.core.jupyter.remote.projectView.JupyterRfsConnectionSetter
import com.intellij.jupyter.core.jupyter.remote.vfs.JupyterRemoteVirtualFile
import com.intellij.openapi.project.Project

class JupyterPyModuleRfsConnectionSetter : JupyterRfsConnectionSetter {

  override suspend fun beforeConnect(project: Project, file: JupyterRemoteVirtualFile) {
    // The manager is looked up per project on each call rather than cached.
    val target = JupyterRemoteEphemeralModuleManager.getInstance(project)
    target.ensureModuleInitialized(file)
  }
}
