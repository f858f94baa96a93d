/*
 * Suspending callback that asks the user for a notebook password or token and returns it. It
 * returns null when the dialog yields nothing.
 */
package com.intellij.jupyter.core.jupyter.connections.auth.notebook

import com.intellij.credentialStore.OneTimeString
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class JupyterNotebookAuthHandlerAskLoginClosure2x1(
  private val connectionParameters: JupyterConnectionParameters,
  private val handler: JupyterNotebookAuthHandler,
) : suspend (CoroutineScope) -> OneTimeString? {
  override suspend fun invoke(scope: CoroutineScope): OneTimeString? {
    val (passwordOrToken, remember) = JupyterNotebookAuthUserInteraction.getInstance()
                                        .notebookLoginDialog(connectionParameters.location) ?: return null
    if (remember) {
      // Storing a remembered secret runs on Dispatchers.Default, and the value is returned whether
      // or not it was stored.
      withContext(Dispatchers.Default) {
        handler.rememberPasswordOrToken(connectionParameters, passwordOrToken)
      }
    }
    return passwordOrToken
  }
}
