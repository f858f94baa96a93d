/*
 * Declares what a notebook model exposes over its backing ObjectNode: schema version, metadata,
 * kernel spec, language and language info, and listeners. It also covers cell access by index or
 * id, adding, removing and swapping cells, and output as a char sequence or as JSON written to a
 * Writer with a chosen line separator.
 */
package com.intellij.jupyter.core.jupyter.nbformat

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jupyter.nbformat.schema.JupyterNotebookSchemaVersion
import com.intellij.lang.Language
import java.io.Writer

interface JupyterNotebook : JupyterMetadataAware<JsonNode> {
    fun getVersion(): JupyterNotebookSchemaVersion
    val metadata: JupyterMetadata
    fun computeCells(): List<JupyterCell>
    val language: Language
    fun getKernelSpec(): JupyterKernelSpec?
    var languageInfo: JupyterLanguageInfo?
    fun getJson(): ObjectNode
    var listeners: JupyterListeners
    fun addCell(index: Int, builder: JupyterCellBuilder.() -> Unit): JupyterCell
    fun addCell(builder: JupyterCellBuilder.() -> Unit): JupyterCell
    fun removeCell(index: Int)
    fun setKernelSpec(value: JupyterKernelSpec?)
    fun getCell(index: Int): JupyterCell
    fun getCellOrNull(index: Int): JupyterCell?
    fun getCellById(id: String?): JupyterCell?
    fun cellsCount(): Int
    fun asSource(): CharSequence
    fun writeJson(writer: Writer, lineSeparator: String?)
    fun swapCellsData(firstOrdinal: Int, secondOrdinal: Int)
}
