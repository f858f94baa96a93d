/*
 * Declares an extension point for work run after a notebook session starts; the companion calls
 * every registered handler in list order, awaiting each.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.core

import com.intellij.openapi.extensions.ExtensionPointName

interface JupyterAfterSessionInitHandler {
  suspend fun postSessionInit(session: JupyterNotebookSession)

  companion object {
    val EP: ExtensionPointName<JupyterAfterSessionInitHandler> =
      ExtensionPointName.create("com.intellij.jupyter.core.jupyter.jupyterAfterSessionInitHandler")

    suspend fun postSessionInit(session: JupyterNotebookSession) {
      // A handler that throws ends the loop, so later handlers are skipped.
      for (handler in EP.extensionList) {
        handler.postSessionInit(session)
      }
    }
  }
}
