/*
 * Delegates every JupyterNotebook member to the wrapped notebook except getJson, which logs an
 * error and throws, blocking JSON model access on the frontend.
 */
package com.intellij.jupyter.split.frontend

import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.openapi.diagnostic.thisLogger

class JupyterNotebookFrontend(notebook: JupyterNotebook) : JupyterNotebook by notebook {
  override fun getJson(): ObjectNode {
    thisLogger().error("Should not request model on fronted")
    throw Exception("Should not request model on fronted")
  }
}
