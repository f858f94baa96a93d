/*
 * Describes a v4 notebook at a given format version. It finds cells and metadata in the notebook
 * ObjectNode, reads and writes the kernelspec block inside metadata, and creates empty notebooks
 * stamped with the version numbers. Cell-level work goes to V4JupyterNotebookCellSchema.
 * isExplicit records whether the version had its own schema definition: a warning is logged at
 * construction when it did not, and the flag takes part in equality and hashing.
 */
package com.intellij.jupyter.core.jupyter.nbformat.schema.v4

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.nbformat.JupyterKernelBase
import com.intellij.jupyter.core.jupyter.nbformat.JupyterKernelSpec
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebookSchema
import com.intellij.jupyter.core.jupyter.nbformat.schema.JupyterNotebookCellSchema
import com.intellij.jupyter.core.jupyter.nbformat.schema.JupyterNotebookSchemaBase
import com.intellij.jupyter.core.jupyter.nbformat.schema.JupyterNotebookSchemaVersion
import com.intellij.openapi.diagnostic.Logger
import java.lang.invoke.MethodHandles

class V4JupyterNotebookSchema(version: JupyterNotebookSchemaVersion, val isExplicit: Boolean) : JupyterNotebookSchemaBase(version), JupyterNotebookSchema {
  companion object {
    private val LOG = Logger.getInstance(MethodHandles.lookup().lookupClass())
  }

  private val cellFieldName = "cells"

  private val metadataFieldName = "metadata"
  private val kernelSpecFieldName = "kernelspec"
  private val kernelSpecDisplayNameFieldName = "display_name"
  private val kernelSpecLanguageFieldName = "language"
  private val kernelSpecNameFieldName = "name"

  override val cellSchema: JupyterNotebookCellSchema = V4JupyterNotebookCellSchema

  init {
    if(!isExplicit) {
      LOG.warn("No explicit schema definition for notebook version $version")
    }
  }

  /**
   * Walks metadata.kernelspec.language with null-safe lookups, so a missing level at any point
   * yields null.
   */
  override fun getLanguage(json: ObjectNode): String? {
    return json[metadataFieldName]?.get(kernelSpecFieldName)?.get(kernelSpecLanguageFieldName)?.asText()
  }

  /**
   * Returns null unless kernelspec exists and display name, language and name are all present; one
   * missing string drops the whole result.
   */
  override fun getJupyterKernelSpec(json: ObjectNode): JupyterKernelBase? {
    val metadataField = getMetadata(json)
    val kernelSpec = metadataField.getObject(kernelSpecFieldName)
                     ?: return null
    return JupyterKernelBase(
      displayName = kernelSpec.getString(kernelSpecDisplayNameFieldName)
                    ?: return null,
      language = kernelSpec.getString(kernelSpecLanguageFieldName)
                 ?: return null,
      name = kernelSpec.getString(kernelSpecNameFieldName)
             ?: return null
    )
  }

  /**
   * Writes all three kernelspec strings; a null spec deletes the kernelspec entry from metadata.
   */
  override fun setJupyterKernelSpec(json: ObjectNode, value: JupyterKernelSpec?) {
    val metadataField = getMetadata(json)
    if(value != null) {
      metadataField.setObject(kernelSpecFieldName) {
        setString(kernelSpecNameFieldName, value.name)
        setString(kernelSpecLanguageFieldName, value.language)
        setString(kernelSpecDisplayNameFieldName, value.displayName)
      }
    } else {
      metadataField.remove(kernelSpecFieldName)
    }
  }

  override fun getCells(json: ObjectNode): JsonNode? {
    return json[cellFieldName]
  }

  /**
   * For example, version 4.5 gives nbformat 4 and nbformat_minor 5, with an empty cells array and
   * an empty metadata object.
   */
  override fun createEmptyNotebook(): ObjectNode = jackson.createObjectNode().apply {
    putArray(cellFieldName)
    putObject(metadataFieldName)
    put("nbformat", version.major)
    put("nbformat_minor", version.minor)
  }

  override fun equals(other: Any?): Boolean {
    if(other !is V4JupyterNotebookSchema) {
      return false
    }
    if(this === other) {
      return true
    }
    // Two schemas are equal only when both version and isExplicit match, and hashCode below
    // combines the same two values so equal schemas hash alike.
    return this.version == other.version && this.isExplicit == other.isExplicit
  }

  override fun hashCode(): Int {
    var result = version.hashCode()
    result = 31 * result + (if (isExplicit) 1 else 0)
    return result
  }
}
