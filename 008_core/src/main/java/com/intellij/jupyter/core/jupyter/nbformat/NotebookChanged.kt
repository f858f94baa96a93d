/*
 * Event that carries the notebook whose content changed.
 */
package com.intellij.jupyter.core.jupyter.nbformat

data class NotebookChanged(override val notebook: JupyterNotebook) : JupyterEvent
