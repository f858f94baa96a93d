/*
 * Chooses how a Jupyter notebook session is created for a kernel. Implementations registered under
 * the extension point are asked, in list order, whether they apply to the kernel name. The first
 * match builds the session from the client and the two supplied factories;
 * DefaultJupyterSessionLaunchStrategy is used when none match.
 */
package com.intellij.jupyter.core.jupyter.connections.session

import com.intellij.jupyter.core.jupyter.connections.client.JupyterClient
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.openapi.extensions.ExtensionPointName

interface JupyterSessionLaunchStrategy {
  suspend fun isApplicable(kernelName: String): Boolean

  suspend fun createAndVerifySession(
    jupyterClient: JupyterClient,
    sessionDataFactory: suspend (JupyterClient) -> JupyterSessionData,
    sessionFactory: (JupyterSessionData) -> JupyterNotebookSession,
  ): JupyterNotebookSession

  companion object {
    private val EP_NAME: ExtensionPointName<JupyterSessionLaunchStrategy> =
      ExtensionPointName.create("com.intellij.jupyter.core.jupyter.connections.execution.core.jupyterSessionLaunchStrategy")

    suspend fun createSession(
      jupyterClient: JupyterClient,
      kernelName: String,
      sessionDataFactory: suspend (JupyterClient) -> JupyterSessionData,
      sessionFactory: (JupyterSessionData) -> JupyterNotebookSession,
    ): JupyterNotebookSession {
      // Stops at the first strategy whose isApplicable returns true, so earlier-listed extensions
      // take precedence; an empty list or no match falls through to the default.
      val strategy = EP_NAME.extensionList.firstOrNull { it.isApplicable(kernelName) }
                     ?: DefaultJupyterSessionLaunchStrategy
      return strategy.createAndVerifySession(jupyterClient, sessionDataFactory, sessionFactory)
    }
  }
}
