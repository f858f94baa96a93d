/*
 * Fallback provider that the companion lookups return when no registered extension matches a type
 * or name. It reports the UNDEFINED type, maps to a raw cell, keeps whatever language the caller
 * passes in, and leaves outputs in place instead of clearing them.
 */
package org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.types

import com.intellij.lang.Language
import com.intellij.notebooks.jupyter.core.jupyter.CellType
import org.jetbrains.plugins.notebooks.psi.NotebookPsiBundle
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellTypeProvider

class UndefinedJupyterCellTypeProvider : JupyterCellTypeProvider {
    override val jupyterCellType: JupyterCellType
        get() = JupyterCellType.UNDEFINED
    override val cellType: CellType
        get() = CellType.RAW
    override fun getLanguage(default: Language): Language = default
    /**
     * With an empty header, the inherited getCellSuffix returns a single space.
     */
    override val cellHeader: String
        get() = ""

    override val presentationText: String
        get() = NotebookPsiBundle.message("jupyter.cell.type.undefined")
    override fun isNoCode(): Boolean = true
    override fun needToClearOutputs(): Boolean = false
}
