package com.intellij.jupyter.core.jupyter.connections.session

import com.intellij.jupyter.core.jupyter.connections.client.JupyterClient
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.openapi.extensions.ExtensionPointName

/**
 * Extension point for providing custom session launch implementations for specific kernels.
 * Plugins can register implementations to handle kernels that require special session creation logic.
 *
 * Implementations must be registered in plugin.xml with:
 * ```xml
 * <extensions defaultExtensionNs="com.intellij.jupyter.core.jupyter.connections.execution.core">
 *   <jupyterSessionLaunchStrategy implementation="com.example.MyKernelSessionLauncher"/>
 * </extensions>
 * ```
 */
interface JupyterSessionLaunchStrategy {

  /**
   * Checks if this strategy should be used for the given kernel.
   *
   * @param kernelName The name of the kernel (e.g., "spark", "python3")
   * @return true if this strategy should handle session creation for this kernel
   */
  suspend fun isApplicable(kernelName: String): Boolean

  /**
   * Creates and verifies a session for the given kernel.
   *
   * @param jupyterClient The Jupyter client to use for API calls
   * @param sessionDataFactory Function to create the initial session data
   * @param sessionFactory Function to create the session instance
   * @return The created and ready session
   */
  suspend fun createAndVerifySession(
    jupyterClient: JupyterClient,
    sessionDataFactory: suspend (JupyterClient) -> JupyterSessionData,
    sessionFactory: (JupyterSessionData) -> JupyterNotebookSession
  ): JupyterNotebookSession

  companion object {
    /**
     * This string must match the extension point name declared in plugin.xml, otherwise no
     * strategies are found and every kernel gets the default.
     */
    private val EP_NAME = ExtensionPointName.create<JupyterSessionLaunchStrategy>(
      "com.intellij.jupyter.core.jupyter.connections.execution.core.jupyterSessionLaunchStrategy"
    )

    /**
     * Creates a session using the appropriate strategy based on the kernel name.
     *
     * @param jupyterClient Client for making API calls
     * @param kernelName Name of the kernel to create a session for
     * @param sessionDataFactory Function that creates session data
     * @param sessionFactory Function that creates the session instance
     * @return Created session
     */
    suspend fun createSession(
      jupyterClient: JupyterClient,
      kernelName: String,
      sessionDataFactory: suspend (JupyterClient) -> JupyterSessionData,
      sessionFactory: (JupyterSessionData) -> JupyterNotebookSession
    ): JupyterNotebookSession {
      // Strategies are asked in extension-list order and the first that answers true wins, so with
      // two applicable strategies registration order decides. The fallback applies only when none
      // match, including an empty list.
      val strategy = EP_NAME.extensionList.find { it.isApplicable(kernelName) }
                     ?: DefaultJupyterSessionLaunchStrategy

      // The chosen strategy receives both factories unchanged and is responsible for calling them;
      // the factories decide which session data and session object are produced.
      return strategy.createAndVerifySession(jupyterClient, sessionDataFactory, sessionFactory)
    }
  }
}
