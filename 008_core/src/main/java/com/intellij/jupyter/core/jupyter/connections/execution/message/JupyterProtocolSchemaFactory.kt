/*
 * Builds protocol schemas, defaulting to version 5.5.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.message

object JupyterProtocolSchemaFactory {
  fun createSchema(version: String = "5.5"): JupyterProtocolSchema {
    // Only "5.5" marks the schema explicit, including the default call.
    val isExplicit = version == "5.5"
    return JupyterProtocolSchema(version, isExplicit)
  }
}
