/*
 * Defines the JupyterHub login dialog, obtained as an application service through instance.
 * hubLoginDialog suspends and returns the entered user, token and remember choice, or null, which
 * JupyterHubAuthHandler treats as the user refusing.
 */
package com.intellij.jupyter.core.jupyter.connections.auth.hub

import com.intellij.credentialStore.OneTimeString
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

interface JupyterHubAuthUserInteraction {
  suspend fun hubLoginDialog(project: Project?,
                             connectionParameters: JupyterConnectionParameters,
                             wasWrongUsernameOrToken: Boolean): DialogResult?

  data class DialogResult(val user: String, val token: OneTimeString, val remember: Boolean)

  companion object {
    @JvmStatic
    val instance: JupyterHubAuthUserInteraction
      get() = service()
  }
}
