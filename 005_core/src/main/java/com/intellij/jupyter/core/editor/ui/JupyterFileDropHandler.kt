/*
 * Handles files dropped onto a Jupyter notebook editor by turning files with a supported extension
 * into code cells, inserting them after the caret's cell and running them at once. handleDrop
 * checks the editor and its file in read actions, then Manager.proceedFiles groups files by
 * lowercased extension, asks TableDataFileDropHandler for a handler per extension and builds one
 * cell text per file. The joined cell text is inserted and run in one write command, while files
 * with no extension or no handler are opened in tabs. The drop counts as handled only when at
 * least one cell was generated and insertion did not throw.
 */
package com.intellij.jupyter.core.editor.ui

import com.intellij.jupyter.core.core.api.actions.NotebookCellLinesEditHelper
import com.intellij.jupyter.core.core.impl.actions.NotebookCellLinesDocumentUtils
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.editor.getAllIntervalPointers
import com.intellij.jupyter.core.editor.handlers.DataInputCodeGenerationContext
import com.intellij.jupyter.core.editor.handlers.TableDataFileDropHandler
import com.intellij.jupyter.core.editor.handlers.TableDataFileDropHandlerContext
import com.intellij.jupyter.core.fus.DataDropHandlerCollector
import com.intellij.jupyter.core.jupyter.actions.utils.JupyterRunner
import com.intellij.jupyter.core.jupyter.data.input.JupyterDataInputSettings
import com.intellij.jupyter.core.jupyter.helper.getNotebookFile
import com.intellij.jupyter.core.jupyter.helper.getNotebookFileOrNull
import com.intellij.notebooks.jupyter.core.jupyter.isJupyterLanguage
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookCellLines.CellType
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

class JupyterFileDropHandler: FileDropHandler {
  override suspend fun handleDrop(e: FileDropEvent): Boolean {
    val editor = (e.editor as? EditorImpl) ?: return false
    // When input cells are enabled for this editor, the drop is declined.
    if (JupyterDataInputSettings.inputCellsEnabled(editor)) {
      return false
    }
    val project = editor.project ?: return false

    // canHandle reads the PSI file for the document, so it runs in a read action.
    if (!readAction { canHandle(e.project, e.editor!!) }) {
      return false
    }
    
    // Splits the dropped files into cell texts to create and files to open normally.
    val (generatedCells, othersFiles) = readAction {
      Manager.proceedFiles(e.files, editor)
    }

    // With no generated cells the drop is declined, and any other files are not opened here
    // either.
    if (generatedCells.isEmpty()) {
      return false
    }
    // Any exception from insertion or execution is logged and the drop reported as unhandled, but
    // the other files are still opened below.
    val isCellsCreated = try {
      insertAndRunCells(editor, project, generatedCells.joinToString("\n"))
      true
    } catch (e: Exception) {
      Logger.getInstance(JupyterFileDropHandler::class.java).warn("Error during cells creation on drag and drop with code $generatedCells", e)
      false
    }
    if (othersFiles.isNotEmpty()) {
      project.service<FileDropManager>().openFilesInTab(editor, othersFiles)
    }
    return isCellsCreated
  }

  /**
   * Inserts the cell text next to the caret's cell and runs only the new cells, which are expected
   * to start at index cellsCountBeforeLine. Example: caret in the cell with ordinal 2 gives
   * cellsCountBeforeLine 3; if two cells are inserted, subList(3, 5) selects the pointers to run.
   */
  private fun insertAndRunCells(editor: EditorImpl, project: Project, generatedCells: String) {
    val currentLine = editor.caretModel.currentCaret.logicalPosition.line
    val cellLinesBeforeInsertion = NotebookCellLines.get(editor)
    val cellsCountBeforeLine = editor.getCells(0..currentLine).size
    // Fails if no cell covers the caret line; the resulting exception is caught and logged by
    // handleDrop.
    val lastCell = cellLinesBeforeInsertion.getCells(currentLine..currentLine).firstOrNull() ?: error("Can't find cell insertion position")
    val lastCellOrdinal = lastCell.ordinal
    WriteCommandAction.writeCommandAction(project).withName(JupyterFileDropHandler::class.java.name).run<Throwable> {
      val insertedIntervalsCount = NotebookCellLinesDocumentUtils.insertCells(
        editor.document,
        cellLinesBeforeInsertion,
        generatedCells,
        cellToInsertAfter = lastCellOrdinal + 1,
        addLineBefore = false,
      ).size
      // Commits the document so PSI matches the inserted text before the interval pointers are
      // read and the cells run.
      PsiDocumentManager.getInstance(project).commitDocument(editor.document)
      val cellsToExecute = editor.getAllIntervalPointers().subList(cellsCountBeforeLine, cellsCountBeforeLine + insertedIntervalsCount)
      JupyterRunner.runCells(project, cellsToExecute, editor, BackedNotebookVirtualFile.takeBackend(editor.virtualFile))
    }
  }

  /**
   * Accepts only an editor that is not disposed, has a writable document and has a PSI file of a
   * Jupyter file type.
   */
  private fun canHandle(project: Project, editor: Editor): Boolean {
    if (editor.isDisposed) return false
    if (!editor.document.isWritable) return false

    val file = PsiDocumentManager.getInstance(project).getPsiFile(editor.document) ?: return false
    return file.fileType.isJupyterLanguage()
  }

  private object Manager {
    /**
     * Keeps only regular files and groups them by lowercased extension, so a.CSV and b.csv share
     * one handler. For each extension it logs one usage event with the file count, then trims each
     * file's generated code and wraps it as a code cell. The index in the context is the file's
     * position within its extension group.
     */
    fun proceedFiles(fileListData: Collection<File>, editor: EditorImpl): Pair<List<String>, List<File>> {
      val extensionByFile = fileListData
        .filter { it.isFile }
        .groupBy { file -> PathUtil.getFileExtension(file.path)?.lowercase() }

      val generatedCells = mutableListOf<String>()
      val cellEditHelper = NotebookCellLinesEditHelper.getOrNull(editor)!!

      val othersFiles = mutableListOf<File>()
      extensionByFile.forEach { (ext, files) ->
        if (ext == null) {
          othersFiles.addAll(files)
          return@forEach
        }
        // The handler lookup needs the notebook; when the editor has no notebook file, there is no
        // handler and the files are opened normally.
        val handler = editor.getNotebookFileOrNull()?.let {
          TableDataFileDropHandler.findApplicable(it.notebook, ext)
        }
        if (handler == null) {
          othersFiles.addAll(files)
          return@forEach
        }
        DataDropHandlerCollector.readingTableDataCellCreated(handler, files.size, editor.virtualFile.fileType)
        val cells = files.mapIndexed { index, file ->
          val cellCode = handler.generateCellCode(
            TableDataFileDropHandlerContext(
              editor.getNotebookFile(),
              ext,
              editor.project!!,
              file,
              DataInputCodeGenerationContext.ON_DROP,
              index,
            )
          ).trim()
          cellEditHelper.makeCell(cellCode, CellType.CODE)!!
        }
        generatedCells.addAll(cells)
      }
      return generatedCells to othersFiles
    }
  }

}
