/*
 * Lets plugins register kernel installers through an extension point. Lookup returns the first
 * registered installer whose matcher accepts the kernel name, or null if none does.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.notebook

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

interface JupyterKernelInstaller {
  fun matchesKernelName(name: String): Boolean
  suspend fun install(project: Project): Boolean

  companion object {
    fun findInstaller(kernelName: String): JupyterKernelInstaller? {
      // Registration order decides which installer wins when several of them match the same name.
      return EP_NAME.findFirstSafe { it.matchesKernelName(kernelName) }
    }

    private val EP_NAME = ExtensionPointName.create<JupyterKernelInstaller>("com.intellij.jupyter.core.kernelInstaller")
  }
}
