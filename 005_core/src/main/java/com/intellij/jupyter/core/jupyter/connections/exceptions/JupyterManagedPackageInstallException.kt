/*
 * Signals that a named package could not be installed into an SDK, with the message built from a
 * localized bundle.
 */
package com.intellij.jupyter.core.jupyter.connections.exceptions

import com.intellij.jupyter.core.jupyter.JupyterRemoteBundle
import com.intellij.openapi.projectRoots.Sdk

class JupyterManagedPackageInstallException(val packageName: String, val sdk: Sdk) : Exception() {
  /**
   * Recomputed on every read.
   */
  override val message: String
    get() = JupyterRemoteBundle.message("cannot.install.jupyter.package", packageName, sdk)
}
