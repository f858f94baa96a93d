/*
 * Chooses the notebook schema object for a parsed notebook JSON object. The content-based
 * createSchema reads the top-level nbformat and nbformat_minor fields into a
 * JupyterNotebookSchemaVersion. When either field is absent it logs a warning and uses version 4.5
 * instead. Either way it then delegates to the version-based overload, which selects the schema
 * class from the major number.
 */
package com.intellij.jupyter.core.jupyter.nbformat

import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jupyter.nbformat.schema.JUPYTER_NOTEBOOK_SCHEMA_VERSION_4_5
import com.intellij.jupyter.core.jupyter.nbformat.schema.JupyterNotebookSchemaVersion
import com.intellij.jupyter.core.jupyter.nbformat.schema.v3.V3JupyterNotebookSchema
import com.intellij.jupyter.core.jupyter.nbformat.schema.v4.V4JupyterNotebookSchema
import com.intellij.openapi.diagnostic.Logger
import java.lang.invoke.MethodHandles

object JupyterNotebookSchemaFactory {

  private val LOG = Logger.getInstance(MethodHandles.lookup().lookupClass())

  private const val VERSION_FIELD_NAME = "nbformat"
  private const val MINOR_VERSION_FIELD_NAME = "nbformat_minor"

  fun createSchema(content: ObjectNode): JupyterNotebookSchema {
    val schemaVersion = getSchemaVersion(content)
    val schema = if (schemaVersion != null) {
      createSchema(schemaVersion)
    } else {
      LOG.warn("Can't retrieve notebook version from the content. Using the default schema.")
      createSchema(JUPYTER_NOTEBOOK_SCHEMA_VERSION_4_5)
    }
    return schema
  }

  @JvmStatic
  private fun getSchemaVersion(content: ObjectNode): JupyterNotebookSchemaVersion? {
    // A field that is present but not numeric still yields a value here, because Jackson's asInt
    // returns 0 when it can't convert the node.
    val version = content.get(VERSION_FIELD_NAME)?.asInt()
    val minorVersion = content.get(MINOR_VERSION_FIELD_NAME)?.asInt()
    // Both numbers must be present; with only one of them the default 4.5 schema is used.
    val schemaVersion = if (version != null && minorVersion != null) {
      JupyterNotebookSchemaVersion(version, minorVersion)
    }
    else {
      null
    }
    return schemaVersion
  }

  fun createSchema(version: JupyterNotebookSchemaVersion): JupyterNotebookSchema {
    if (version.major < 3) {
      LOG.warn("Undefined notebook version encountered: $version")
    }
    // A major below 3 only logs a warning and then falls through to the V4 branch with false, as
    // does any major above 4, without a warning. So 2.0 and 5.0 both give V4 with false, 4.5 gives
    // V4 with true, and 4.6 gives V4 with false.
    return when (version.major) {
      3 -> V3JupyterNotebookSchema(version)
      4 -> V4JupyterNotebookSchema(version, version.minor in 0..5)
      else -> V4JupyterNotebookSchema(version, false)
    }
  }
}
