/*
 * Lists the Jupyter server auth kinds, pairing each stored id with a localized display title, and
 * maps a persisted id back to its entry.
 */
package com.intellij.jupyter.core.jupyter.connections.settings.config

import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.openapi.diagnostic.logger

enum class JupyterAuthType(val id: String, val title: String) {
  NOTEBOOK("notebook", JupyterBundle.message("Jupyter.managed.server.settings.server.type.notebook.name")),
  HUB("jupyterhub", JupyterBundle.message("Jupyter.managed.server.settings.server.type.hub.name"));

  companion object {
    /**
     * Lookup needs an exact, case-sensitive id match. An unknown id such as "Hub" is logged as an
     * error and resolves to NOTEBOOK instead of throwing.
     */
    fun getFor(id: String): JupyterAuthType {
      return entries.find { it.id == id } ?: run {
        logger<Companion>().error("Undetected Jupyter auth type: $id, took default ${NOTEBOOK.title}")
        NOTEBOOK
      }
    }
  }
}
