package com.intellij.jupyter.py.debugger

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.notebooks.jupyter.core.jupyter.JupyterLanguage
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookCellLinesProvider
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterPsiCell
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps, per notebook, the debug ids of its code cells (their ordinals) and the document line each
 * cell's code starts on, so that a position the debugger reports for a cell maps back to a notebook
 * line. Refreshed before a cell is debugged and while the notebook is edited under the debugger.
 */
@Service(Service.Level.PROJECT)
class JupyterDebugCellIdManager {
  /**
   * Keyed by the notebook file's path. Each value maps a cell id (its ordinal as text) to the
   * first content line of that cell.
   */
  private val cellStartLines = ConcurrentHashMap<String, Map<String, Int>>()

  /**
   * Recomputes the code cells of [file] from its document; [cell], when given, is the cell about
   * to be debugged and is mapped with the others.
   */
  fun updatePositions(project: Project, file: BackedNotebookVirtualFile, cell: JupyterPsiCell? = null) {
    // With no document or no interval provider, the mapping from the previous update is kept.
    val document = FileDocumentManager.getInstance().getDocument(file.file) ?: return
    val intervals = NotebookCellLinesProvider.forLanguage(JupyterLanguage)?.makeIntervals(document) ?: return
    // The whole map for the file is replaced, so ids of cells that no longer exist stop being
    // valid. Only code cells get an entry.
    cellStartLines[file.file.path] = intervals
      .filter { it.type == NotebookCellLines.CellType.CODE }
      .associate { it.ordinal.toString() to it.firstContentLine }
  }

  /** The ids of the notebook's code cells at the last update; empty before any. */
  fun getValidCellIds(file: BackedNotebookVirtualFile): Set<String> = cellStartLines[file.file.path]?.keys ?: emptySet()

  /** The document line the cell's code starts on, or null for an unknown id. */
  fun getCellStartLine(file: BackedNotebookVirtualFile, cellId: String): Int? = cellStartLines[file.file.path]?.get(cellId)

  companion object {
    fun getInstance(project: Project): JupyterDebugCellIdManager = project.service()

    /**
     * The cell's code as it is sent to the kernel: its first line is dropped when it is blank, so
     * the code starts on the cell's first line of content.
     */
    fun extractCellTextAndRemoveFirstEmptyLine(cell: JupyterPsiCell): String {
      // A cell with no text gives an empty string.
      val text = cell.source.text ?: return ""
      val firstLineEnd = text.indexOf('\n')
      // Only one leading blank line is dropped. Example: "  \nx = 1" gives "x = 1". Text with no
      // newline, or with a non-blank first line, is returned whole.
      return if (firstLineEnd >= 0 && text.substring(0, firstLineEnd).isBlank()) text.substring(firstLineEnd + 1) else text
    }
  }
}
