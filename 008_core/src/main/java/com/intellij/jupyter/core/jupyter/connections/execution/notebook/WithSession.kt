/*
 * Declares a sealed contract for types that carry a notebook session.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.notebook

import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession

sealed interface WithSession {
  val session: JupyterNotebookSession
}
