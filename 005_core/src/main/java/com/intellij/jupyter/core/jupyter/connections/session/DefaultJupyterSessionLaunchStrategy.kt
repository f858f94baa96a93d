/*
 * Fallback launch strategy that accepts any kernel name and builds a session in two plain steps
 * without extra verification.
 */
package com.intellij.jupyter.core.jupyter.connections.session

import com.intellij.jupyter.core.jupyter.connections.client.JupyterClient
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession

/** The default strategy; applicable to every kernel. */
object DefaultJupyterSessionLaunchStrategy : JupyterSessionLaunchStrategy {
  override suspend fun isApplicable(kernelName: String): Boolean {
    return true
  }

  override suspend fun createAndVerifySession(
    jupyterClient: JupyterClient,
    sessionDataFactory: suspend (JupyterClient) -> JupyterSessionData,
    sessionFactory: (JupyterSessionData) -> JupyterNotebookSession
  ): JupyterNotebookSession {
    // Session data is fetched through the client first and then turned into the session;
    // exceptions from either factory reach the caller unchanged.
    val sessionData = sessionDataFactory(jupyterClient)
    return sessionFactory(sessionData)
  }
}
