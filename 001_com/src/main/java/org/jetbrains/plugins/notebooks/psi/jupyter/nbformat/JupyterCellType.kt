/*
 * Defines a fixed set of notebook cell kinds as shared instances named in upper case, and valueOf
 * maps a name back to its instance. Equals is not overridden, so two instances are equal only when
 * they are the same object. Callers should therefore use the companion constants or valueOf rather
 * than build new instances.
 */
package org.jetbrains.plugins.notebooks.psi.jupyter.nbformat

import org.jetbrains.plugins.notebooks.psi.core.api.psi.NotebookCellType

class JupyterCellType(val name:String) : NotebookCellType{

    companion object {
        val RAW = JupyterCellType("RAW")
        val MARKDOWN = JupyterCellType("MARKDOWN")
        val SQL = JupyterCellType("SQL")
        val DATA_INPUT = JupyterCellType("DATA_INPUT")
        val CODE_OR_MAGIC = JupyterCellType("CODE_OR_MAGIC")
        val CODE = JupyterCellType("CODE")
        val MAGIC = JupyterCellType("MAGIC")
        val UNDEFINED = JupyterCellType("UNDEFINED")
        val HEADING = JupyterCellType("HEADING")
        val HTML = JupyterCellType("HTML")
        val DATA_IMPORT = JupyterCellType("DATA_IMPORT")
        val DATA_WRANGLER = JupyterCellType("DATA_WRANGLER")
        val VISUALIZATION = JupyterCellType("VISUALIZATION")
        val CHECKBOX = JupyterCellType("CHECKBOX")
        val TEXT_FIELD = JupyterCellType("TEXT_FIELD")
        val DROPDOWN = JupyterCellType("DROPDOWN")
        val NUMBER_FIELD = JupyterCellType("NUMBER_FIELD")

        /**
         * Lookup table for valueOf. Keys are case-sensitive, so "CODE" returns CODE while "code"
         * throws.
         */
        private val byName = listOf(RAW, MARKDOWN, SQL, DATA_INPUT, CODE_OR_MAGIC, CODE, MAGIC, UNDEFINED, HEADING, HTML,
                                    DATA_IMPORT, DATA_WRANGLER, VISUALIZATION, CHECKBOX, TEXT_FIELD, DROPDOWN, NUMBER_FIELD).associateBy { it.name }

        /** The shared constant of this name; throws for a name that no constant has. */
        fun valueOf(name: String): JupyterCellType = byName[name] ?: throw IllegalArgumentException("No cell type $name")
    }

    override fun toString() = name

    override fun getHashCode(): Int = name.hashCode()
}
