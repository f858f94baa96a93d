/*
 * Maps the version 3 notebook layout onto the shared schema interface. Kernel details live under
 * metadata.kernel_info, and cells sit inside the first entry of a worksheets array rather than at
 * the top level. Reads use either the raw JSON or the metadata wrapper from getMetadata, and
 * setJupyterKernelSpec rewrites or deletes kernel_info in place. createEmptyNotebook builds
 * exactly the shape getCells reads, so the two must change together.
 */
package com.intellij.jupyter.core.jupyter.nbformat.schema.v3

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.nbformat.JupyterKernelBase
import com.intellij.jupyter.core.jupyter.nbformat.JupyterKernelSpec
import com.intellij.jupyter.core.jupyter.nbformat.JupyterMetadata
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebookSchema
import com.intellij.jupyter.core.jupyter.nbformat.schema.JupyterNotebookCellSchema
import com.intellij.jupyter.core.jupyter.nbformat.schema.JupyterNotebookSchemaBase
import com.intellij.jupyter.core.jupyter.nbformat.schema.JupyterNotebookSchemaVersion

class V3JupyterNotebookSchema(version: JupyterNotebookSchemaVersion) : JupyterNotebookSchemaBase(version), JupyterNotebookSchema {
  override val cellSchema: JupyterNotebookCellSchema
    get() = V3JupyterNotebookCellSchema

  private val kernelInfoFieldName = "kernel_info"
  private val languageFieldName = "language"
  private val nameFieldName = "name"
  private val displayNameFieldName = "display_name"

  /**
   * Null-safe gets mean a missing metadata, kernel_info or language yields null instead of
   * failing, and unlike getJupyterKernelSpec this needs no name.
   */
  override fun getLanguage(json: ObjectNode) =
    json["metadata"]?.get(kernelInfoFieldName)?.get(languageFieldName)?.asText()

  /**
   * Both language and name are required. display_name is optional and falls back to name, so
   * {name: python3, language: python} gives display name python3.
   */
  override fun getJupyterKernelSpec(json: ObjectNode): JupyterKernelBase? {
    val kernelInfo: JupyterMetadata = getMetadata(json).getObject(kernelInfoFieldName) ?: return null
    val language = kernelInfo.getString(languageFieldName) ?: return null
    val name = kernelInfo.getString(nameFieldName) ?: return null

    val displayName = kernelInfo.getString(displayNameFieldName) ?: name

    return JupyterKernelBase(displayName, language, name)
  }

  override fun setJupyterKernelSpec(json: ObjectNode, value: JupyterKernelSpec?) {
    getMetadata(json).apply {
      if (value != null) {
        setObject(kernelInfoFieldName) {
          setString(nameFieldName, value.name)
          setString(languageFieldName, value.language)
          setString(displayNameFieldName, value.displayName)
        }
      }
      else {
        remove(kernelInfoFieldName)
      }
    }
  }

  /**
   * Only the first worksheet's cells are returned, and an empty worksheets array makes first()
   * throw NoSuchElementException rather than return null.
   */
  override fun getCells(json: ObjectNode): JsonNode? =
    json["worksheets"]?.first()?.get("cells")

  override fun createEmptyNotebook(): ObjectNode = jackson.createObjectNode().apply {
    putArray("worksheets").addObject().putArray("cells")
    putObject("metadata")
    put("nbformat", version.major)
    put("nbformat_minor", version.minor)
  }
}
