/*
 * A closed set of server states, handled by double dispatch: a subclass's accept calls the Visitor
 * overload for its own type.
 */
package com.intellij.jupyter.core.jupyter.server.common

/**
 * State of Jupyter Server, dispatched through [Visitor].
 */
sealed class JupyterServerState {
  interface Visitor<T> {
    fun visit(state: JupyterServerStopped): T
    fun visit(state: JupyterServerStarting): T
    fun visit(state: JupyterServerStarted): T
    fun visit(state: JupyterServerFinished): T
  }

  abstract fun <T> accept(visitor: Visitor<T>): T
}
