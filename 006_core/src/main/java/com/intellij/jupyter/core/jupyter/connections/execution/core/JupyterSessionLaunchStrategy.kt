package com.intellij.jupyter.core.jupyter.connections.execution.core

import com.intellij.openapi.extensions.ExtensionPointName

/**
 * Allows customizing session creation for specific kernels.
 * Implementations are registered through the extension point.
 * See [DefaultJupyterSessionLaunchStrategy] for the default launch logic.
 */
interface JupyterSessionLaunchStrategy {
  /**
   * @see createAndVerifySession
   */
  suspend fun isApplicable(kernelName: String): Boolean

  /**
   * Executes the session creation strategy.
   *
   * @param jupyterClient Used to make server calls.
   * @param sessionDataFactory Provides a basic implementation of session creation. Can be called to use the default strategy.
   * @param sessionFactory Provides an implementation of session creation from session data. Can be called to use the default strategy.
   */
  suspend fun createAndVerifySession(
    jupyterClient: JupyterClient,
    sessionDataFactory: (JupyterClient) -> JupyterSessionData,
    sessionFactory: (JupyterSessionData) -> JupyterNotebookSession,
  ): JupyterNotebookSession

  /**
   * Callers pass the factories through so a custom strategy can delegate to the default behaviour.
   */
  companion object {
    /**
     * The key must match the extension point name declared in the plugin descriptor, or no custom
     * strategies are found.
     */
    private val EP_NAME: ExtensionPointName<JupyterSessionLaunchStrategy> = ExtensionPointName.create(
      "com.intellij.jupyter.core.jupyter.connections.execution.core.jupyterSessionLaunchStrategy")

    /**
     * Launches an appropriate [JupyterSessionLaunchStrategy] for the given [kernelName] and collaborates on
     * session creation with it. If an appropriate [JupyterSessionLaunchStrategy] does not exist by
     * [JupyterSessionLaunchStrategy.isApplicable] call, the default [DefaultJupyterSessionLaunchStrategy] is used.
     */
    suspend fun createSession(
      jupyterClient: JupyterClient,
      kernelName: String,
      sessionDataFactory: (JupyterClient) -> JupyterSessionData,
      sessionFactory: (JupyterSessionData) -> JupyterNotebookSession,
    ): JupyterNotebookSession {
      // Extensions are asked in registration order and the first applicable one wins; isApplicable
      // suspends, so each check may run server work before the next is tried.
      return (EP_NAME.extensionList.find { it.isApplicable(kernelName) } ?: DefaultJupyterSessionLaunchStrategy)
        .createAndVerifySession(jupyterClient, sessionDataFactory, sessionFactory)
    }
  }
}
