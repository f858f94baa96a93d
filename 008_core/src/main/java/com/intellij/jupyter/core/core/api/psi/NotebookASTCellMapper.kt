package com.intellij.jupyter.core.core.api.psi

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCellBuilder
import com.intellij.lang.ASTNode
import com.intellij.psi.tree.IElementType
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

/**
 * Maps the cell markers of a notebook's syntax tree to notebook cells, for the notebook files it supports.
 */
interface NotebookASTCellMapper {
  /**
   * Whether this mapper handles the file. The other methods serve only files it accepts.
   */
  fun isSupported(virtualFile: BackedNotebookVirtualFile): Boolean

  /** The type of the cell that the marker token [cellMarker] starts. */
  fun getCellType(cellMarker: IElementType): JupyterCellType

  /** Lets the mapper add to a cell built from [cellMarker]'s node. */
  fun onBuildCallback(cellBuilder: JupyterCellBuilder, cellMarker: ASTNode): JupyterCellBuilder

  /** Lets the mapper update a cell after [cellMarker]'s node changed. */
  fun onUpdateCallback(cell: JupyterCell, cellMarker: ASTNode): JupyterCell
}
