/*
 * Handles files dropped onto a notebook editor. Dropped regular files are grouped by lowercased
 * extension. Each group with an applicable table-data handler becomes generated code cells, and
 * the remaining files are set aside. If any cells were generated, they are inserted after the cell
 * under the drop point and run in one write command, and the leftover files open in tabs.
 * Otherwise the whole drop goes to FileDropManager.
 */
package com.intellij.jupyter.core.editor.handlers

import com.intellij.ide.dnd.DnDDropHandler
import com.intellij.ide.dnd.DnDEvent
import com.intellij.jupyter.core.core.api.actions.NotebookCellLinesEditHelper
import com.intellij.jupyter.core.core.impl.actions.insertCells
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.editor.getAllIntervalPointers
import com.intellij.jupyter.core.fus.DataDropHandlerCollector
import com.intellij.jupyter.core.jupyter.actions.utils.JupyterRunner
import com.intellij.jupyter.core.jupyter.helper.notebookFile
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.getCells
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.editor.FileDropManager
import com.intellij.openapi.editor.impl.EditorComponentImpl
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import com.intellij.util.PathUtil
import java.awt.Point
import java.awt.datatransfer.Transferable
import java.io.File

class JupyterEditorDropHandler : DnDDropHandler.WithResult {
  override fun tryDrop(event: DnDEvent?): Boolean {
    if (event == null) return false

    // Only drops that carry a Java file list are accepted; anything else returns false.
    val fileListFlavor = event.transferDataFlavors?.firstOrNull { flavor -> flavor.isFlavorJavaFileListType } ?: return false
    // The target must be an EditorImpl component, because cell insertion and position lookup use
    // it.
    val editor = (event.handlerComponent as? EditorComponentImpl)?.editor ?: return false
    val project = editor.project ?: return false

    val fileListData = (event.getTransferData(fileListFlavor) as? List<*>) ?: return false

    val result = Manager.proceedFiles(fileListData, editor)
    val generatedCells = result.generatedCells
    var othersFiles = result.otherFiles

    if (generatedCells.isNotEmpty()) {
      var ret = false
      try {
        // All cell texts are joined with newlines and inserted as one block.
        insertAndRunCells(editor, event.point, project, generatedCells.joinToString(separator = "\n"))
        ret = true
      }
      catch (e: Exception) {
        // A failure is logged and the drop is reported as unhandled, but the leftover files below
        // still open.
        thisLogger().warn("Error during cells creation on drag and drop with code $generatedCells", e)
      }

      if (othersFiles.isNotEmpty()) {
        project.service<FileDropManager>().openFilesInTab(editor, othersFiles)
      }

      return ret
    }

    // With no generated cells, the whole transferable, including any files, is scheduled for the
    // default file drop, and the drop counts as handled.
    project.service<FileDropManager>().scheduleDrop(event as Transferable, editor, null)
    return true
  }

  private object Manager {
    /**
     * Cell texts come out in group order, then file order. Files with no extension, or with no
     * applicable handler, go to otherFiles. Entries that are not files, and directories, are
     * ignored entirely.
     */
    fun proceedFiles(fileListData: List<*>, editor: EditorImpl): HandledFilesResult {
      val extensionByFile = fileListData
        .asSequence()
        .filterIsInstance<File>()
        .filter { it.isFile }
        .groupBy { PathUtil.getFileExtension(it.path)?.lowercase() }

      val generatedCells = mutableListOf<String>()
      val cellEditHelper = NotebookCellLinesEditHelper.get(editor)
      val othersFiles = mutableListOf<File>()

      for ((ext, files) in extensionByFile) {
        if (ext == null) {
          othersFiles += files
          continue
        }

        TableDataFileDropHandler.findApplicable(editor, ext)?.let {
          // Usage is recorded once per group, with the number of files in it.
          DataDropHandlerCollector.readingTableDataCellCreated(it, files.size, editor.virtualFile.fileType)

          // Each file adds one entry: its generated code, trimmed and wrapped as a code cell by
          // the edit helper. When there is no helper, the entry is an empty string.
          files.mapIndexed { fileIndex, file ->
            generatedCells += listOf(it.generateCellCode(TableDataFileDropHandlerContext(editor.notebookFile, ext, editor.project!!, file, DataInputCodeGenerationContext.ON_DROP, fileIndex)))
              .mapNotNull { cellCode -> cellEditHelper?.makeCell(cellCode.trim(), NotebookCellLines.CellType.CODE) }
              .joinToString(separator = "\n")
          }
        } ?: run {
          othersFiles += files
        }
      }

      return HandledFilesResult(generatedCells, othersFiles)
    }
  }

  private fun insertAndRunCells(editor: EditorImpl, dropPoint: Point, project: Project, generatedCells: String) {
    val currentLine = editor.xyToLogicalPosition(dropPoint).line.coerceAtMost(editor.document.lineCount - 1)
    val cellLines = NotebookCellLines.get(editor)
    val interval = cellLines.getCells(currentLine..currentLine).firstOrNull()
                   ?: error("Can't find cell insertion position")
    // New cells go directly after the cell containing the drop line.
    val lastCellOrdinal = interval.ordinal
    // Counts cells through the drop cell, which is the index of the first inserted cell. For
    // example, a drop in the third cell gives 3.
    val cellsBefore = editor.getCells(0..currentLine).size

    WriteCommandAction.writeCommandAction(project).withName(JupyterEditorDropHandler::class.java.name).run<Throwable> {
      // The size of insertCells' result is used as the number of new cells.
      val line = editor.document.insertCells(
        cellLines,
        generatedCells,
        targetOrdinal = lastCellOrdinal + 1,
      ).size

      // Committing first makes the PSI match the inserted cells before pointers are collected and
      // the cells are run.
      PsiDocumentManager.getInstance(project).commitDocument(editor.document)
      // Keeps only the pointers for the newly inserted cells.
      val cellPointers = getAllIntervalPointers(editor).subList(cellsBefore, cellsBefore + line)
      val notebookVirtualFile = BackedNotebookVirtualFile.create(editor.virtualFile)
      JupyterRunner.runCells(project, cellPointers, editor, notebookVirtualFile)
    }
  }
}
