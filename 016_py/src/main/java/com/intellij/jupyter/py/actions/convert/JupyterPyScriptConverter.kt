/*
 * Converts between Jupyter notebooks and Python percent-format scripts in both directions. Each
 * conversion reads the source document and its cell intervals inside read actions, using the
 * cell-lines provider for the source language. It then rewrites each cell as a header line
 * followed by its transformed lines, and writes the joined text in an EDT write action. Notebook
 * output goes through createJupyterNotebook, which fills and saves the document of the backing
 * file.
 */
package com.intellij.jupyter.py.actions.convert

import com.intellij.jupyter.core.core.JupyterCellTypeProvider
import com.intellij.jupyter.core.core.api.actions.NotebookCellLinesEditHelper
import com.intellij.jupyter.core.core.impl.actions.NotebookCellsContents
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.helper.toJupyterCellType
import com.intellij.lang.Language
import com.intellij.notebooks.jupyter.core.jupyter.JupyterFileType
import com.intellij.notebooks.jupyter.core.jupyter.JupyterLanguage
import com.intellij.notebooks.visualization.NotebookCellLinesProvider
import com.intellij.notebooks.visualization.getContentText
import com.intellij.notebooks.visualization.getLineText
import com.intellij.openapi.application.edtWriteAction
import com.intellij.openapi.application.readAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.impl.FileDocumentManagerBase
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.transformer.TextPresentationTransformers
import com.intellij.openapi.vfs.writeText
import com.jetbrains.python.PythonFileType
import com.jetbrains.python.PythonLanguage
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

@ApiStatus.Internal
object JupyterPyScriptConverter {
  private val LOG = Logger.getInstance(JupyterPyScriptConverter::class.java)

  suspend fun convertJupyterToPython(source: VirtualFile, outputFile: VirtualFile) {
    if (source.extension != JupyterFileType.defaultExtension) {
      LOG.error("$source is not a Jupyter notebook file")
      return
    }
    // A missing document or cell-lines provider ends the conversion silently, without logging and
    // without touching the output file.
    val document = readAction { FileDocumentManager.getInstance().getDocument(source) } ?: return
    val intervals = readAction { NotebookCellLinesProvider.forLanguage(JupyterLanguage)?.makeIntervals(document) } ?: return
    // Each cell becomes a "# %%" header plus its lines. In code cells, lines starting with "%" are
    // commented out and other lines stay unchanged; in other cell types every line is commented.
    // For example, a markdown cell "Title" becomes "# %% [markdown]" followed by "# Title".
    val convertedCells = intervals.map { interval ->
      val type = interval.toJupyterCellType(document)
      val cellContent = interval.getContentText(document)
      val convertedLines = cellContent.lines().map { line ->
        when {
          type == JupyterCellType.CODE && line.startsWith("%") -> "# $line"
          type == JupyterCellType.CODE -> line
          else -> "# $line"
        }
      }
      val convertedCellContent = convertedLines.joinToString("\n")
      val markupValue = if (type == JupyterCellType.CODE) "# %%" else "# %% [${type.name.lowercase()}]"
      markupValue + "\n" + convertedCellContent
    }
    // Cells are joined by a single newline, so no blank line separates them.
    val outputContent = convertedCells.joinToString(separator = "\n")
    edtWriteAction {
      outputFile.writeText(outputContent)
    }
  }

  suspend fun convertPythonToJupyter(source: VirtualFile, outputFile: VirtualFile) {
    if (source.extension != PythonFileType.INSTANCE.defaultExtension) {
      LOG.error("$source is not a python file")
      return
    }
    val document = readAction { FileDocumentManager.getInstance().getDocument(source) } ?: return
    val intervals = readAction { NotebookCellLinesProvider.forLanguage(PythonLanguage.INSTANCE)?.makeIntervals(document) } ?: return

    val preparedText = intervals.map { interval ->
      val lines = interval.lines
      // The first line is lowercased, so the marker and type-name checks below ignore case.
      val firstLine = document.getLineText(lines.first).lowercase()
      val hasMagicComment = PythonIntervalsGenerator.FIRST_MARKERS.any { firstLine.startsWith(it) }
      // The first provider whose cell type name appears in the header wins. If none matches, a
      // header containing "md" gives MARKDOWN and anything else gives CODE.
      val cellTypeProvider = JupyterCellTypeProvider.allProviders().firstOrNull {
        firstLine.contains(it.jupyterCellType.name.lowercase())
      }
      // Without a cell delimiter the interval is always treated as code
      val type = if (!hasMagicComment) JupyterCellType.CODE else cellTypeProvider?.jupyterCellType ?: when {
        firstLine.contains("md") -> JupyterCellType.MARKDOWN
        else -> JupyterCellType.CODE
      }

      // The marker line is dropped so it is not repeated under the new header. In code cells, a
      // commented magic such as "# %timeit f()" is restored to "%timeit f()". Other cell types
      // lose one leading "# " per line.
      val cellContent = (if (hasMagicComment) lines.drop(1) else lines)
        .map { line ->
          val rawLine = document.getLineText(line)
          when {
            type == JupyterCellType.CODE && rawLine.startsWith("# %") -> rawLine.removePrefix("# ")
            type != JupyterCellType.CODE -> rawLine.removePrefix("# ")
            else -> rawLine
          }
        }
      // The header is written as "#%%" for code, "#%% md" for markdown, and "#%% " plus the
      // lowercased type name otherwise.
      val markupValue = when (type) {
        JupyterCellType.CODE -> ""
        JupyterCellType.MARKDOWN -> " md"
        else -> " ${type.name.lowercase()}"
      }
      listOf("#%%$markupValue").plus(cellContent).joinToString(separator = "\n")
    }.joinToString(separator = "\n")
    edtWriteAction {
      createJupyterNotebook(outputFile, preparedText)
    }
  }

  fun createJupyterNotebook(virtualFile: VirtualFile, content: String) {
    // Only backed notebook files are written; for any other file this returns without writing.
    val notebookFile = BackedNotebookVirtualFile.takeIfBacked(virtualFile) ?: return
    val document = FileDocumentManager.getInstance().getDocument(notebookFile.file) ?: return
    document.setText(content)
    FileDocumentManager.getInstance().saveDocument(document)
    // Files not tracked by the document manager are not persisted on save, so write them directly
    if (!FileDocumentManagerBase.isTrackable(virtualFile)) {
      // The text is converted to its persistent form before the direct write, matching what saving
      // the document would store.
      val transformedText = TextPresentationTransformers.toPersistent(content, virtualFile).toString()
      virtualFile.writeText(transformedText)
    }
  }

  /**
   * Returns null when the target language has no edit helper; otherwise builds the cells' text as
   * if inserted at index 0.
   */
  fun createJupyterNotebookContent(content: NotebookCellsContents, targetLanguage: Language): String? {
    val helper = NotebookCellLinesEditHelper.forLanguage(targetLanguage) ?: return null
    return helper.makeInsertedCells(content, 0)
  }
}
