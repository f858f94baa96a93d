/*
 * Enumerates server authentication kinds, each pairing a persisted id with a localized display
 * title, and resolves stored ids leniently.
 */
package com.intellij.jupyter.core.jupyter.connections.settings.config

import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.openapi.diagnostic.Logger

enum class JupyterAuthType(val id: String, val title: String) {
  NOTEBOOK("notebook", JupyterBundle.message("Jupyter.managed.server.settings.server.type.notebook.name")),
  HUB("jupyterhub", JupyterBundle.message("Jupyter.managed.server.settings.server.type.hub.name")),
  AWS_SAGE_MAKER("AWS_SAGE_MAKER", JupyterBundle.message("Jupyter.managed.server.settings.server.type.aws.sagemaker.name"));

  companion object {
    /**
     * Matches ids exactly and case-sensitively, e.g. "Notebook" misses; any unmatched id logs an
     * error and returns NOTEBOOK rather than throwing.
     */
    fun getFor(id: String): JupyterAuthType {
      return entries.find { it.id == id } ?: run {
        val defaultValue = NOTEBOOK

        Logger.getInstance(Companion::class.java).error(
          "Undetected Jupyter auth type: $id, took default ${defaultValue.title}"
        )

        defaultValue
      }
    }
  }
}
