/*
 * Collects statistics about an opened notebook and reports them in one
 * JupyterFeaturesCollector.notebookOpened call each time this closure is invoked as a suspend
 * function.
 */
package com.intellij.jupyter.core.fus

import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

internal class JupyterFeatureCollectorManagerCollectNoteInfoClosure(
    private val notebook: JupyterNotebook,
) : suspend () -> Unit {
    override suspend fun invoke() {
        val version = notebook.version
        // The size is the JSON text length in characters integer-divided by 1024, so 3000
        // characters reports 2 and anything under 1024 reports 0.
        val size = notebook.json.toString().length / 1024
        val cellCount = notebook.cellsCount()
        val cells = notebook.computeCells()
        val cellTypeCount = cells.groupingBy { it.cellType }.eachCount()
        val cellWithTags = cells.count { it.metadata.getJsonNode("tags") != null }

        // Cell types that never occur are missing from the grouping map, so they report 0.
        JupyterFeaturesCollector.notebookOpened(
            version.toString(),
            size,
            cellCount,
            cellTypeCount[JupyterCellType.CODE] ?: 0,
            cellTypeCount[JupyterCellType.MARKDOWN] ?: 0,
            cellTypeCount[JupyterCellType.SQL] ?: 0,
            cellWithTags
        )
    }
}
