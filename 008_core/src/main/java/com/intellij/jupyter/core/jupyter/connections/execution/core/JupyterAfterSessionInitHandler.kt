/*
 * Extension point for work to do after a notebook session is set up; the companion calls every
 * registered handler.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.core

import com.intellij.openapi.extensions.ExtensionPointName

interface JupyterAfterSessionInitHandler {

  suspend fun postSessionInit(session: JupyterNotebookSession)

  companion object {
    val EP: ExtensionPointName<JupyterAfterSessionInitHandler> =
      ExtensionPointName.create("com.intellij.jupyter.core.jupyter.jupyterAfterSessionInitHandler")

    // Handlers run one after another in extension-list order, each awaited before the next, and an
    // exception from one skips the rest.
    suspend fun postSessionInit(session: JupyterNotebookSession) {
      val extensions = EP.extensionList
      extensions.forEach {
        it.postSessionInit(session)
      }
    }
  }
}
