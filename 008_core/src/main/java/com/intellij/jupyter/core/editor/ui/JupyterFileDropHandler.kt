/*
 * Turns files dropped onto a writable Jupyter notebook editor into code cells that read them,
 * inserts those cells after the caret's cell and runs them. handleDrop first checks the editor
 * under a read action. Then, also under a read action, it asks Manager to split the dropped files
 * into generated cell text and leftover files. Cell code comes from a TableDataFileDropHandler
 * chosen per lowercased extension, and files with no extension or no matching handler are opened
 * in editor tabs instead. Insertion, PSI commit and execution happen together inside one write
 * command.
 */
package com.intellij.jupyter.core.editor.ui

import com.intellij.jupyter.core.core.api.actions.NotebookCellLinesEditHelper
import com.intellij.jupyter.core.core.impl.actions.NotebookCellLinesDocumentUtils
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.editor.getAllIntervalPointers
import com.intellij.jupyter.core.editor.handlers.DataInputCodeGenerationContext
import com.intellij.jupyter.core.editor.handlers.TableDataFileDropHandler
import com.intellij.jupyter.core.editor.handlers.TableDataFileDropHandlerContext
import com.intellij.jupyter.core.editor.handlers.findApplicable
import com.intellij.jupyter.core.fus.DataDropHandlerCollector
import com.intellij.jupyter.core.jupyter.actions.utils.JupyterRunner
import com.intellij.jupyter.core.jupyter.helper.notebookFile
import com.intellij.notebooks.jupyter.core.jupyter.isJupyterLanguage
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.getCells
import com.intellij.openapi.application.readAction
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.FileDropEvent
import com.intellij.openapi.editor.FileDropHandler
import com.intellij.openapi.editor.FileDropManager
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import com.intellij.util.PathUtil
import java.io.File

class JupyterFileDropHandler : FileDropHandler {
    override suspend fun handleDrop(e: FileDropEvent): Boolean {
        @Suppress("UnstableApiUsage")
        val editor = e.editor as? EditorImpl ?: return false
        val project = editor.project ?: return false
        // The PSI lookup in canHandle needs read access, hence the read action.
        val canHandle = readAction {
            return@readAction canHandle(e.project, e.editor!!)
        }
        if (!canHandle)
            return false
        // The pair holds the generated cell texts and the files that could not be turned into
        // cells.
        val (generatedCells, othersFiles) = readAction {
            Manager.proceedFiles(e.files, editor)
        }
        // With no generated cells the drop is declined here, so leftover files are not opened by
        // this handler either.
        if (generatedCells.isEmpty()) {
            return false
        }
        val result = try {
            // Each generated entry already holds complete cell markup, so joining with newlines
            // yields one text to insert.
            insertAndRunCells(editor, project, generatedCells.joinToString(separator = "\n"))
            true
        }
        catch (e: Exception) {
            Logger.getInstance(JupyterFileDropHandler::class.java).warn("Error during cells creation on drag and drop with code $generatedCells", e)
            false
        }
        if (othersFiles.isNotEmpty()) {
            @Suppress("UnstableApiUsage")
            project.service<FileDropManager>().openFilesInTab(editor, othersFiles)
        }
        return result
    }

    private fun insertAndRunCells(editor: EditorImpl, project: Project, generatedCells: String) {
        val currentLine = editor.caretModel.currentCaret.logicalPosition.line
        val cellLines = NotebookCellLines.get(editor)
        val cellsBefore = editor.getCells(IntRange(0, currentLine)).size
        // Throws when no cell covers the caret line; handleDrop catches it and returns false.
        val lastCellOrdinal = cellLines.getCells(IntRange(currentLine, currentLine)).firstOrNull()?.ordinal ?: error("Can't find cell insertion position")
        // New cells go right after the cell under the caret.
        WriteCommandAction.writeCommandAction(project).withName(JupyterFileDropHandler::class.java.name).run<Throwable> {
            // The size of the returned collection is used as the number of new cells to pick out
            // and run.
            val cellCountToExecute = with(NotebookCellLinesDocumentUtils) { editor.document.insertCells(cellLines, generatedCells, lastCellOrdinal + 1, false) }.size
            // Commits so PSI matches the inserted text before pointers are collected and cells
            // run.
            PsiDocumentManager.getInstance(project).commitDocument(editor.document)
            // Relies on the new cells occupying consecutive pointer positions starting at
            // cellsBefore.
            val cellPointers = getAllIntervalPointers(editor).subList(cellsBefore, cellsBefore + cellCountToExecute)
            JupyterRunner.runCells(project, cellPointers, editor, BackedNotebookVirtualFile.takeBackend(editor.virtualFile))
        }
    }

    /**
     * Declines disposed or read-only editors and any document whose PSI file is not of a Jupyter
     * language type.
     */
    private fun canHandle(project: Project, editor: Editor): Boolean {
        if (editor.isDisposed) return false
        if (!editor.document.isWritable) return false

        val file = PsiDocumentManager.getInstance(project).getPsiFile(editor.document) ?: return false
        val fileType = file.fileType
        return isJupyterLanguage(fileType)
    }

    private object Manager {
        fun proceedFiles(fileListData: Collection<File>, editor: EditorImpl): Pair<List<String>, List<File>> {
            // Entries that are not regular files, such as directories, are dropped outright and
            // neither become cells nor get opened. Extensions are lowercased, so "a.CSV" and
            // "b.csv" share one group, and groupBy keeps first-seen order.
            val extensionByFile = fileListData.asSequence().filter { it.isFile }.groupBy { PathUtil.getFileExtension(it.path)?.lowercase() }
            val generatedCells = mutableListOf<String>()
            val cellEditHelper = NotebookCellLinesEditHelper.get(editor)

            val othersFiles = mutableListOf<File>()

            for ((ext, files) in extensionByFile) {
                when (ext) {
                    null -> {
                        // Files without an extension
                        othersFiles += files
                    }
                    else -> {
                        // The handler is chosen once per extension group and reused for every file
                        // in it.
                        val tableDataFileDropHandler = TableDataFileDropHandler.findApplicable(editor, ext)
                        if (tableDataFileDropHandler == null) {
                            othersFiles += files
                            continue
                        }
                        val virtualFile = editor.virtualFile

                        // Records the handler, this group's file count and the notebook's file
                        // type for usage statistics.
                        DataDropHandlerCollector.readingTableDataCellCreated(
                            tableDataFileDropHandler,
                            files.size,
                            virtualFile.fileType
                        )
                        // index counts within the extension group only: dropping a.csv, b.csv and
                        // c.json passes 0, 1 and 0. Generated code is trimmed and wrapped as a
                        // CODE cell, and with no edit helper a file contributes an empty string.
                        generatedCells += files.mapIndexed { index, file ->
                            listOf(tableDataFileDropHandler.generateCellCode(TableDataFileDropHandlerContext(editor.notebookFile, ext, editor.project!!, file, DataInputCodeGenerationContext.ON_DROP, index)))
                                .mapNotNull { cellCode ->
                                    cellEditHelper?.makeCell(cellCode.trim(), NotebookCellLines.CellType.CODE)
                                }
                                .joinToString("\n")
                        }
                    }
                }
            }
            return generatedCells to othersFiles
        }
    }
}
