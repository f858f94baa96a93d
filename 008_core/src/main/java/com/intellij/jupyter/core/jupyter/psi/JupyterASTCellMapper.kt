/*
 * Maps the AST cell markers of Jupyter notebooks to cell types for the shared notebook cell
 * machinery. isSupported accepts only backed files whose underlying file has the Jupyter file
 * type. getCellType turns marker tokens into cell types. The build and update hooks return their
 * inputs unchanged.
 */
package com.intellij.jupyter.core.jupyter.psi

import com.intellij.jupyter.core.core.api.psi.NotebookASTCellMapper
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCellBuilder
import com.intellij.lang.ASTNode
import com.intellij.notebooks.jupyter.core.jupyter.JupyterFileType
import com.intellij.openapi.fileTypes.FileTypeRegistry
import com.intellij.psi.tree.IElementType

import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterTypes

internal class JupyterASTCellMapper : NotebookASTCellMapper {

  /**
   * The type test is made on virtualFile.file, the underlying file, not on the backed wrapper
   * itself.
   */
  override fun isSupported(virtualFile: BackedNotebookVirtualFile) =
    FileTypeRegistry.getInstance().isFileOfType(virtualFile.file, JupyterFileType)

  /**
   * Any marker other than the three listed falls back to CODE instead of failing, so an unexpected
   * token still yields a code cell.
   */
  override fun getCellType(cellMarker: IElementType) =
    when (cellMarker) {
      JupyterTypes.CODE_MARKER -> JupyterCellType.CODE
      JupyterTypes.RAW_MARKER -> JupyterCellType.RAW
      JupyterTypes.MARKDOWN_MARKER -> JupyterCellType.MARKDOWN
      else -> JupyterCellType.CODE
    }

  override fun onBuildCallback(cellBuilder: JupyterCellBuilder, cellMarker: ASTNode) = cellBuilder
  override fun onUpdateCallback(cell: JupyterCell, cellMarker: ASTNode) = cell
}
