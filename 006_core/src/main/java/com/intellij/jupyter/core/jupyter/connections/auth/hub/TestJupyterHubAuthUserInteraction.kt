/*
 * A test implementation of the hub login interaction that shows no UI and returns whatever the
 * dialogResult lambda produces, or null when no lambda is set. use fetches the registered
 * instance, runs the handler and clears the lambda in a finally block, so a later test starts with
 * no result set.
 */
package com.intellij.jupyter.core.jupyter.connections.auth.hub

import com.intellij.jupyter.core.jupyter.connections.auth.hub.JupyterHubAuthUserInteraction.DialogResult
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.openapi.project.Project

import org.jetbrains.annotations.TestOnly

@TestOnly
class TestJupyterHubAuthUserInteraction : JupyterHubAuthUserInteraction {
  var dialogResult: (() -> DialogResult?)? = null

  override suspend fun hubLoginDialog(
    project: Project?,
    connectionParameters: JupyterConnectionParameters,
    wasWrongUsernameOrToken: Boolean,
  ): DialogResult? {
    return dialogResult?.invoke()
  }

  companion object {
    @TestOnly
    inline fun <T> use(handler: (TestJupyterHubAuthUserInteraction) -> T): T {
      val instance = instance
      try {
        return handler(instance)
      } finally {
        instance.dialogResult = null
      }
    }

    @JvmStatic
    @get:TestOnly
    val instance: TestJupyterHubAuthUserInteraction
      get() = JupyterHubAuthUserInteraction.instance as TestJupyterHubAuthUserInteraction
  }
}
