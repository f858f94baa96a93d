/*
 * Converts between Jupyter notebooks and Python scripts that mark cells with delimiter comments.
 * Both directions read the source inside a read action: the open document if there is one, else
 * text loaded from disk. They split it into cell intervals with the source language's
 * NotebookCellLinesProvider, then build text with the target language's
 * NotebookCellLinesEditHelper inside an EDT write action. Python-to-Jupyter also rewrites each
 * cell header and hands the result to createJupyterNotebook. A wrong extension is logged as an
 * error; a missing provider, helper, PSI file or document ends the conversion with nothing
 * written.
 */
package com.intellij.jupyter.py.actions.convert

import com.intellij.jupyter.core.core.api.actions.NotebookCellLinesEditHelper
import com.intellij.jupyter.core.core.impl.actions.NotebookCellsContents
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.helper.JupyterFileUtils
import com.intellij.lang.Language
import com.intellij.notebooks.jupyter.core.jupyter.JupyterFileType
import com.intellij.notebooks.jupyter.core.jupyter.JupyterLanguage
import com.intellij.notebooks.visualization.NotebookCellLinesProvider
import com.intellij.notebooks.visualization.getLineText
import com.intellij.openapi.application.edtWriteAction
import com.intellij.openapi.application.readAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.impl.LoadTextUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.findDocument
import com.intellij.openapi.vfs.writeText
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiManager
import com.jetbrains.python.PythonFileType
import com.jetbrains.python.PythonLanguage
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
object ConvertService {

    private val LOG = Logger.getInstance(ConvertService::class.java)

    suspend fun convertJupyterToPython(source: VirtualFile, outputFile: VirtualFile) {
        // Only the extension is checked, not the content; on a mismatch the output file is left
        // untouched.
        if (source.extension != JupyterFileType.defaultExtension) {
            LOG.error("$source is not a Jupyter notebook file")
            return
        }

        val fileContent = readAction {
            // A fresh DocumentImpl over the loaded text lets files that are not open in an editor
            // convert too.
            val document = source.findDocument() ?: DocumentImpl(LoadTextUtil.loadText(source))
            // With no provider the read action yields null, and the elvis below ends the
            // conversion.
            val intervals = NotebookCellLinesProvider.forLanguage(JupyterLanguage)?.makeIntervals(document) ?: return@readAction null
            NotebookCellsContents(document.text, intervals, language = JupyterLanguage)
        } ?: return

        edtWriteAction {
            val pythonNotebookCellLinesEditHelper = NotebookCellLinesEditHelper.forLanguage(PythonLanguage.INSTANCE) ?: return@edtWriteAction
            val text = pythonNotebookCellLinesEditHelper.makeInsertedCells(fileContent, 0)
            // The Python text produced from all cells replaces whatever outputFile held.
            outputFile.writeText(text)
        }
    }

    suspend fun convertPythonToJupyter(project: Project, source: VirtualFile, outputFile: VirtualFile) {
        if (source.extension != PythonFileType.INSTANCE.defaultExtension) {
            LOG.error("$source is not a python file")
            return
        }
        // The document is returned along with the intervals because the cell mapping below reads
        // its lines.
        val (document, intervals) = readAction {
            val document = source.findDocument() ?: DocumentImpl(LoadTextUtil.loadText(source))
            val intervals = NotebookCellLinesProvider.forLanguage(PythonLanguage.INSTANCE)?.makeIntervals(document)
            if (intervals != null) {
                document to intervals
            }
            else null
        } ?: return

        // Each cell becomes its header plus its lines joined by newlines, and the cells are joined
        // the same way, so the text has no trailing newline.
        val text = intervals.map { interval ->
            val lineText = document.getLineText(interval.lines.first)
            // A first line that starts with none of FIRST_MARKERS is treated as code and kept as
            // is.
            val hasStartDelimiter = PythonIntervalsGenerator.FIRST_MARKERS.any { lineText.startsWith(it) }
            // Any "md" in a delimited header marks markdown, so "#%% md" gives isMd true, while an
            // undelimited cell is never markdown.
            val isMd = hasStartDelimiter && lineText.contains("md")
            val firstLine = if (isMd) "#%% md" else "#%%"
            // The original delimiter line is replaced by the normalized first line
            val sourceLines = if (hasStartDelimiter) interval.lines.drop(1) else interval.lines
            val otherLines = sourceLines.map { i ->
                val text = document.getLineText(i)
                // Markdown lines lose a leading "# ", so "# Title" becomes "Title"; lines without
                // that prefix stay as they are.
                if (isMd) text.removePrefix("# ") else text
            }
            (listOf(firstLine) + otherLines).joinToString("\n")
        }.joinToString("\n")
        val content = NotebookCellsContents(
            text, intervals, language = PythonLanguage.INSTANCE)
        edtWriteAction {
            // With no Jupyter helper the output file is left as it was.
            val text = createJupyterNotebookContent(content, JupyterLanguage) ?: return@edtWriteAction
            createJupyterNotebook(outputFile, text, project)
        }
    }

    fun createJupyterNotebook(virtualFile: VirtualFile, content: String, project: Project) {
        // Only backed notebook files are written; any other target returns with no change.
        val file = BackedNotebookVirtualFile.takeIfBacked(virtualFile) ?: return
        val fileDocumentManager = PsiDocumentManager.getInstance(project)
        val psiFile = PsiManager.getInstance(project).findFile(file.file) ?: return
        val document = fileDocumentManager.getDocument(psiFile) ?: return
        document.setText(content)
        // Saving writes the notebook model, which follows the document only in an editor: rebuild it from the new text.
        BackedNotebookVirtualFile.createWithNotebook(file.file, JupyterFileUtils.restoreJupyterNotebookFromSource(file.file), project)
        // Committing syncs the PSI with the new text before the document is saved to disk.
        fileDocumentManager.commitDocument(document)
        FileDocumentManager.getInstance().saveDocument(document)
    }

    /**
     * Returns null when the target language has no edit helper registered.
     */
    fun createJupyterNotebookContent(content: NotebookCellsContents, targetLanguage: Language): String? {
        val helper = NotebookCellLinesEditHelper.forLanguage(targetLanguage) ?: return null
        return helper.makeInsertedCells(content, 0)
    }
}
