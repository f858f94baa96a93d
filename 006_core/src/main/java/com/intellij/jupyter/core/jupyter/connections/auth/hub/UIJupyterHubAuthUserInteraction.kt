/*
 * The production login interaction shows JupyterHubLoginDialog and returns its result, or null
 * when the user cancels. Each request passes through a ConcurrentRequestJoiner keyed by the
 * project and connection parameters; wasWrongUsernameOrToken is not part of that key.
 */
package com.intellij.jupyter.core.jupyter.connections.auth.hub

import com.intellij.jupyter.core.jupyter.connections.auth.hub.JupyterHubAuthUserInteraction.DialogResult
import com.intellij.jupyter.core.jupyter.ConcurrentRequestJoiner
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.openapi.project.Project

class UIJupyterHubAuthUserInteraction : JupyterHubAuthUserInteraction {
  private val myConcurrentRequestJoiner = ConcurrentRequestJoiner<Pair<Project?, JupyterConnectionParameters>, DialogResult?>()

  override suspend fun hubLoginDialog(
    project: Project?,
    connectionParameters: JupyterConnectionParameters,
    wasWrongUsernameOrToken: Boolean,
  ): DialogResult? {
    return myConcurrentRequestJoiner.invoke(project to connectionParameters) {
      val uri = JupyterHubAuthHandler.uriOfJupyterHub(connectionParameters.location)
      // A handler of any other type becomes null, so the dialog falls back to the OS user name.
      val authHandler = connectionParameters.authHandler as? JupyterHubAuthHandler

      JupyterHubLoginDialog(project, uri, authHandler, wasWrongUsernameOrToken).also {
        // pack sizes the dialog before showing; showAndGet returns true only on OK, so cancelling
        // yields null.
        it.pack()
      }.takeIf { it.showAndGet() }?.dialogResult
    }
  }
}
