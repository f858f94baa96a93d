/*
 * Describes a Jupyter server the IDE manages for a module; equality and hash use only the module
 * and working directory, so displayName never tells two configurations apart.
 */
package com.intellij.jupyter.core.jupyter.connections

import com.intellij.openapi.module.Module
import com.intellij.openapi.util.NlsSafe

class JupyterManagedServerConfiguration(val module: Module, val workingDirectory: String?, @NlsSafe val displayName: String) {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as JupyterManagedServerConfiguration

    if (module != other.module) return false
    if (workingDirectory != other.workingDirectory) return false

    return true
  }

  override fun hashCode(): Int {
    var result: Int = module.hashCode()
    // A null working directory hashes as 0.
    result = 31 * result + (workingDirectory?.hashCode() ?: 0)
    return result
  }
}
