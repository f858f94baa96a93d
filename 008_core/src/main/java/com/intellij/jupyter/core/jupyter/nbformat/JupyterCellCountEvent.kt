package com.intellij.jupyter.core.jupyter.nbformat

/**
 * Sealed, so every event kind lives in this module and carries its notebook.
 */
sealed interface JupyterCellCountEvent {
  val notebook: JupyterNotebook
}
