package com.intellij.jupyter.core.jupyter.connections.auth.notebook

import com.intellij.credentialStore.OneTimeString
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.openapi.components.service
import kotlin.jvm.JvmStatic

interface JupyterNotebookAuthUserInteraction {
  /**
   * @returns null on cancellation or a pair of protected string
   * containing password or token to pass as authorization info and
   * a flag indicating if it should be remembered
   */
  suspend fun notebookLoginDialog(location: JupyterConnectionParameters.Location): Pair<OneTimeString, Boolean>?

  companion object {
    @JvmStatic
    fun getInstance(): JupyterNotebookAuthUserInteraction {
      // Resolves the implementation registered as the application service, so production and tests
      // can supply different implementations.
      return service()
    }
  }
}
