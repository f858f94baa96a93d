/*
 * Enumerates the kinds of Jupyter server a connection can target, each with a stored id and a
 * localized display title, and maps a stored id back to its constant.
 */
package com.intellij.jupyter.core.jupyter.connections.settings.config

import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.openapi.diagnostic.Logger
import org.jetbrains.annotations.Nls

enum class JupyterAuthType(
  val id: String,
  @Nls
  val title: String,
) {

  NOTEBOOK("notebook", JupyterBundle.message("Jupyter.managed.server.settings.server.type.notebook.name")),
  HUB("jupyterhub", JupyterBundle.message("Jupyter.managed.server.settings.server.type.hub.name")),
  AWS_SAGE_MAKER("AWS_SAGE_MAKER", JupyterBundle.message("Jupyter.managed.server.settings.server.type.aws.sagemaker.name"));

  companion object {
    /**
     * Matches on exact, case-sensitive id; an unknown id is logged as an error and falls back to
     * NOTEBOOK, so callers never get null.
     */
    fun getFor(id: String): JupyterAuthType =
      entries.find { it.id == id } ?: run {
        Logger.getInstance(Companion::class.java).error("Undetected Jupyter auth type: $id, took default ${NOTEBOOK.title}")
        NOTEBOOK
      }
  }
}
