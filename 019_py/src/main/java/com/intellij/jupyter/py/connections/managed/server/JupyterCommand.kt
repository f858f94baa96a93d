/*
 * Closed set of Jupyter commands: start, with an optional port, or list.
 */
package com.intellij.jupyter.py.connections.managed.server

internal sealed interface JupyterCommand {
  data class Start(val port: Int? = null) : JupyterCommand
  data object List : JupyterCommand
}
