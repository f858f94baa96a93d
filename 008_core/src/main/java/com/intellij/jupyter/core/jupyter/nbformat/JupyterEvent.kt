/*
 * Common shape of notebook events: each one names its notebook.
 */
package com.intellij.jupyter.core.jupyter.nbformat

sealed interface JupyterEvent {
  val notebook: JupyterNotebook
}
