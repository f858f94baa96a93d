/*
 * Lets extensions registered on an extension point run suspending setup for a remote Jupyter file
 * before it connects; initBefore calls each registered setter in turn.
 */
package com.intellij.jupyter.core.jupyter.remote.projectView

import com.intellij.jupyter.core.jupyter.remote.vfs.JupyterRemoteVirtualFile
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

interface JupyterRfsConnectionSetter {

  companion object {
    suspend fun initBefore(project: Project, file: JupyterRemoteVirtualFile) {
      // Nothing runs if the extension point isn't registered; setters run one after another, so an
      // exception skips the rest.
      EP.extensionsIfPointIsRegistered.forEach {
        it.beforeConnect(project, file)
      }
    }

    private val EP: ExtensionPointName<JupyterRfsConnectionSetter> =
      ExtensionPointName.create("com.intellij.jupyter.core.rfs.jupyterRfsConnectionSetter")
  }

  suspend fun beforeConnect(project: Project, file: JupyterRemoteVirtualFile)
}
