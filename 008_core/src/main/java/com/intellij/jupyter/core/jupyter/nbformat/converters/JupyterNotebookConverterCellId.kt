/*
 * Keeps cell ids in line with the notebook schema version, editing cells in place. After loading,
 * every cell ends up with an id from the generator's valid set or a fresh random one. Before
 * saving a copy, ids are ensured the same way for version 4.5 or newer and cleared to null for
 * older versions.
 */
package com.intellij.jupyter.core.jupyter.nbformat.converters

import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCellIdGenerator
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebookConverter
import com.intellij.jupyter.core.jupyter.nbformat.schema.JUPYTER_NOTEBOOK_SCHEMA_VERSION_4_5

class JupyterNotebookConverterCellId : JupyterNotebookConverter {
    override fun convertAfterLoading(notebook: JupyterNotebook) {
        addCellIds(notebook)
    }

    override fun convertBeforeSave(notebookCopy: JupyterNotebook) {
        if (notebookCopy.version >= JUPYTER_NOTEBOOK_SCHEMA_VERSION_4_5) {
            addCellIds(notebookCopy)
        }
        else {
            removeIds(notebookCopy)
        }
    }

    private fun removeIds(notebook: JupyterNotebook) {
        for (cell in notebook.computeCells()) {
            cell.id = null
        }
    }

    private fun addCellIds(notebook: JupyterNotebook) {
        val cells = notebook.computeCells()
        // Null ids are dropped here, so only real ids reach the validity check.
        val ids = cells.mapNotNull(JupyterCell::id)
        val validUniqueIds = JupyterCellIdGenerator.getValidUniqueIds(ids)
        for (cell in cells) {
            // A cell whose id getValidUniqueIds did not return gets a new random id.
            if (cell.id !in validUniqueIds) {
                cell.id = JupyterCellIdGenerator.makeRandom()
            }
        }
    }
}
