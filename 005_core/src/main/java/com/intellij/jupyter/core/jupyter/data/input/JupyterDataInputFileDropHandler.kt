/*
 * Turns files dropped onto a Jupyter notebook editor into data-input cells when that feature is
 * enabled for the editor. handleDrop first sorts the dropped files under a read action with
 * filterFiles. It then inserts one empty code cell per supported file inside a write command with
 * insertImportCells, and runs those cells in an EDT write action. Files without a handler are
 * opened in editor tabs. The method returns false, and does nothing, when the editor is not an
 * EditorImpl, the setting is off, no notebook file is found, or no file is supported.
 */
package com.intellij.jupyter.core.jupyter.data.input

import com.intellij.jupyter.core.core.api.actions.NotebookCellLinesEditHelper
import com.intellij.jupyter.core.core.impl.actions.NotebookCellLinesDocumentUtils
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.editor.handlers.TableDataFileDropHandler
import com.intellij.jupyter.core.editor.handlers.createDataframeName
import com.intellij.jupyter.core.jupyter.actions.utils.JupyterRunner
import com.intellij.jupyter.core.jupyter.helper.notebookFileOrNull
import com.intellij.notebooks.jupyter.core.jupyter.isJupyterLanguage
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.getCellSelectionModel
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.notebooks.visualization.NotebookIntervalPointerFactory
import com.intellij.openapi.application.edtWriteAction
import com.intellij.openapi.application.readAction
import com.intellij.openapi.command.writeCommandAction
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.FileDropEvent
import com.intellij.openapi.editor.FileDropHandler
import com.intellij.openapi.editor.FileDropManager
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import java.io.File

internal class JupyterDataInputFileDropHandler : FileDropHandler {

  override suspend fun handleDrop(e: FileDropEvent): Boolean {
    val editor = e.editor as? EditorImpl ?: return false
    if (!JupyterDataInputSettings.inputCellsEnabled(editor)) return false
    val project = e.project
    val notebookFile = editor.notebookFileOrNull ?: return false

    val files: FilteredFiles? = readAction {
      filterFiles(e.files, editor, project)
    }
    // A null result means that the editor or file could not take cells, or that no dropped file
    // had a handler, so the drop is left unhandled.
    files ?: return false

    // If insertion throws, the error is logged and the list is empty, so no cell runs; unsupported
    // files are still opened and the drop still counts as handled.
    val insertedCells: List<NotebookIntervalPointer> = try {
      writeCommandAction(project, this::class.java.name) {
        insertImportCells(editor, files.filesWithHandlers, notebookFile)
      }
    }
    catch (ex: Exception) {
      Logger.getInstance(JupyterDataInputFileDropHandler::class.java).warn("Error during cells creation on drag and drop", ex)
      emptyList()
    }
    edtWriteAction {
      JupyterRunner.runCells(project, insertedCells, editor, notebookFile)
    }
    if (files.otherFiles.isNotEmpty()) {
      project.service<FileDropManager>().openFilesInTab(editor, files.otherFiles)
    }
    return true
  }

  /**
   * Returns null for a disposed or read-only editor, a non-Jupyter file type, or a drop with no
   * supported file. Otherwise it splits the files into metadata for supported ones and a list of
   * the rest.
   */
  private fun filterFiles(
    files: Collection<File>,
    editor: Editor,
    project: Project,
  ): FilteredFiles? {
    if (editor.isDisposed || !editor.document.isWritable) return null
    val psiFile = PsiDocumentManager.getInstance(project).getPsiFile(editor.document) ?: return null
    val fileType = psiFile.fileType
    if (!isJupyterLanguage(fileType)) return null
    val notebookFile = editor.notebookFileOrNull ?: return null

    val supportedFiles = mutableListOf<JupyterDataInputCellMetadata>()
    val otherFiles = mutableListOf<File>()
    // The `!!` requires the notebook's backing file to have a parent directory.
    val notebookParentDir = notebookFile.file.parent!!.toNioPath().toAbsolutePath()

    for (file in files) {
      // Directories and other non-regular paths are never given a cell.
      if (!file.isFile) {
        otherFiles.add(file)
        continue
      }
      // The handler is looked up from the notebook together with the file extension; a file
      // without an extension is passed as an empty string.
      val handler = TableDataFileDropHandler.findApplicable(notebookFile.notebook, file.extension)
      if (handler == null) {
        otherFiles.add(file)
        continue
      }
      // The path is stored relative to the notebook's directory, so for notebook /p/nb.ipynb,
      // /p/data/x.csv becomes "data/x.csv" and /q/y.csv becomes "../q/y.csv".
      val relativePath = notebookParentDir.relativize(file.toPath().toAbsolutePath()).toString()
      val variableName = createDataframeName(project, file, handler.nameSuggester)
      // A blank suggested name is stored as null rather than as an empty string.
      supportedFiles.add(JupyterDataInputCellMetadata(relativePath, variableName.ifBlank { null }))
    }
    if (supportedFiles.isEmpty()) return null
    return FilteredFiles(supportedFiles, otherFiles)
  }

  private fun insertImportCells(
    editor: EditorImpl,
    files: List<JupyterDataInputCellMetadata>,
    notebookFile: BackedNotebookVirtualFile,
  ): List<NotebookIntervalPointer> {
    // Both `!!` calls assume that the editor has a cell edit helper and that it can build a code
    // cell marked "data_input".
    val cellEditHelper = NotebookCellLinesEditHelper.get(editor)!!
    val notebookCellLines = NotebookCellLines.get(editor)
    val emptyCellCode = cellEditHelper.makeCell("", NotebookCellLines.CellType.CODE, "data_input")!!

    // one empty code cell per dropped file; the file info goes into the cell metadata below
    val generatedCells = files.joinToString("\n") { emptyCellCode }

    // Inserts the new cells directly after the primary selected cell, so with cell ordinal 2
    // selected, the first new cell gets ordinal 3.
    val insertedIntervals = with(NotebookCellLinesDocumentUtils) {
                                                        editor.document.insertCells(notebookCellLines,
                                                                       generatedCells,
                                                                       editor.getCellSelectionModel()!!.primarySelectedCell.ordinal + 1,
                                                                       false) }

    val notebook = notebookFile.notebook
    // Pairs the inserted intervals with the files in order; zip stops at the shorter list, so any
    // surplus on either side gets no metadata.
    for ((cellInterval, importFileMetadata) in insertedIntervals.zip(files)) {
      notebook.getCell(cellInterval.ordinal).dataInputMetadata = importFileMetadata
    }

    val pointerFactory = NotebookIntervalPointerFactory.get(editor)
    return insertedIntervals.map(pointerFactory::create)
  }
}
