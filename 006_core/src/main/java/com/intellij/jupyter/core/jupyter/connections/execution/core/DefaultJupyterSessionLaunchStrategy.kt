/*
 * Fallback launch strategy: it accepts every kernel name and creates a session with no extra
 * verification step.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.core

internal object DefaultJupyterSessionLaunchStrategy : JupyterSessionLaunchStrategy {
  override suspend fun isApplicable(kernelName: String): Boolean = true

  override suspend fun createAndVerifySession(
    jupyterClient: JupyterClient,
    sessionDataFactory: (JupyterClient) -> JupyterSessionData,
    sessionFactory: (JupyterSessionData) -> JupyterNotebookSession,
  ): JupyterNotebookSession {
    // Session data is built from the client first, and only that data reaches the session factory.
    val sessionData = sessionDataFactory(jupyterClient)
    return sessionFactory(sessionData)
  }
}
