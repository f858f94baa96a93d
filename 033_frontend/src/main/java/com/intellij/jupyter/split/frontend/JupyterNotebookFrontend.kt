/*
 * Wraps a JupyterNotebook for the frontend and forwards every member to it unchanged. The one
 * added behaviour is on the raw json: reading it logs an error but still returns the wrapped
 * notebook's json. Cell edits, kernel spec, listeners and metadata changes all write through to
 * the wrapped instance, so this class holds no state beyond that reference. Two wrappers around
 * the same notebook therefore see each other's changes.
 */
package com.intellij.jupyter.split.frontend

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCellBuilder
import com.intellij.jupyter.core.jupyter.nbformat.JupyterKernelSpec
import com.intellij.jupyter.core.jupyter.nbformat.JupyterListeners
import com.intellij.jupyter.core.jupyter.nbformat.JupyterMetadata
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.jupyter.core.jupyter.nbformat.schema.JupyterNotebookSchemaVersion
import com.intellij.lang.Language
import com.intellij.openapi.diagnostic.Logger
import java.io.Writer

class JupyterNotebookFrontend(val notebook: JupyterNotebook) : JupyterNotebook {

  override val json: ObjectNode
    get() {
      // Only logs at error level and does not throw, so callers still get the model after the log
      // entry.
      Logger.getInstance(JupyterNotebookFrontend::class.java).error("Should not request model on fronted")
      return notebook.json
    }

  override fun computeCells() = notebook.computeCells()

  override fun addCell(index: Int, builder: (JupyterCellBuilder) -> Unit) = notebook.addCell(index, builder)

  override fun addCell(builder: (JupyterCellBuilder) -> Unit) = notebook.addCell(builder)

  override fun removeCell(index: Int) = notebook.removeCell(index)

  override fun getCell(index: Int) = notebook.getCell(index)

  override fun getCellOrNull(index: Int) = notebook.getCellOrNull(index)

  override fun cellsCount(): Int = notebook.cellsCount()

  override fun asSource(): CharSequence = notebook.asSource()

  override fun writeJson(writer: Writer, lineSeparator: String?) = notebook.writeJson(writer, lineSeparator)

  /**
   * Ordinals pass through as given; any range checking is whatever the wrapped notebook does.
   */
  override fun swapIdsAndOutputs(firstOrdinal: Int, secondOrdinal: Int) = notebook.swapIdsAndOutputs(firstOrdinal, secondOrdinal)

  override val version: JupyterNotebookSchemaVersion
    get() = notebook.version

  override val metadata: JupyterMetadata
    get() = notebook.metadata

  override val language: Language
    get() = notebook.language

  /**
   * The setter writes straight into the wrapped notebook, so the getter always reflects its
   * current value.
   */
  override var kernelSpec: JupyterKernelSpec?
    get() = notebook.kernelSpec
    set(value: JupyterKernelSpec?) {
      notebook.kernelSpec = value
    }


  override var listeners: JupyterListeners
    get() = notebook.listeners
    set(value) {
      notebook.listeners = value
    }

  override val keys: Set<String>
    get() = notebook.keys

  /**
   * Metadata set, read and removed here all act on the wrapped notebook's own store, so keys
   * reflects these changes.
   */
  override fun setMetadata(key: String, value: JsonNode) {
    notebook.setMetadata(key, value)
  }

  override fun getMetadata(key: String): JsonNode? = notebook.getMetadata(key)

  override fun removeMetadata(key: String) = notebook.removeMetadata(key)

}
