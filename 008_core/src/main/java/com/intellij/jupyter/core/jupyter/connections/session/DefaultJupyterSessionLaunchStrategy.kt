package com.intellij.jupyter.core.jupyter.connections.session

import com.intellij.jupyter.core.jupyter.connections.client.JupyterClient
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession

/**
 * Default implementation of [JupyterSessionLaunchStrategy].
 * 
 * This strategy simply delegates to the provided session creation functions:
 * - [sessionDataFactory] creates session data
 * - [sessionFactory] creates the JupyterNotebookSession instance
 * 
 * It is used when no strategy registered through the
 * `com.intellij.jupyter.core.jupyter.connections.execution.core.jupyterSessionLaunchStrategy`
 * extension point is applicable.
 */
object DefaultJupyterSessionLaunchStrategy : JupyterSessionLaunchStrategy {

  /**
   * Returning true for any kernel name is what lets this object serve as the fallback; it is never
   * looked up through the extension list itself.
   */
  override suspend fun isApplicable(kernelName: String): Boolean = true // Default strategy handles all kernels

  override suspend fun createAndVerifySession(
    jupyterClient: JupyterClient,
    sessionDataFactory: suspend (JupyterClient) -> JupyterSessionData,
    sessionFactory: (JupyterSessionData) -> JupyterNotebookSession
  ): JupyterNotebookSession {
    // Create session data
    val sessionData = sessionDataFactory(jupyterClient)

    // Create session instance using the factory
    val session = sessionFactory(sessionData)

    // No verification is done here: the session is returned as soon as the factory builds it, so
    // any readiness check belongs to a registered strategy.
    return session
  }

}
