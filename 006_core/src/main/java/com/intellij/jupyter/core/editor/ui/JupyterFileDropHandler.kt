/*
 * Handles files dropped onto a Jupyter notebook editor, returning true when the drop was consumed.
 * When the caret is in a markdown cell and images are among the dropped files, it inserts markdown
 * image links at the caret; otherwise Manager.proceedFiles asks a TableDataFileDropHandler for
 * each extension to generate code cells. The generated cells are inserted after the caret's cell
 * and their execution is launched in the background. Files with no applicable handler are opened
 * in editor tabs, and analysis runs under read actions while edits run in write commands.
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
import com.intellij.jupyter.core.jupyter.data.input.JupyterDataInputSettings
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.jupyter.core.jupyter.helper.getMarkdownRendered
import com.intellij.jupyter.core.jupyter.helper.getNotebookFileOrNull
import com.intellij.notebooks.jupyter.core.jupyter.isJupyterLanguage
import com.intellij.notebooks.visualization.NotebookCellInlayManager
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
import java.net.URLEncoder
import java.nio.charset.Charset
import java.nio.file.Path
import java.util.Locale
import kotlin.io.path.relativeTo

class JupyterFileDropHandler : FileDropHandler {
  override suspend fun handleDrop(e: FileDropEvent): Boolean {
    val editor = e.editor as? EditorImpl ?: return false

    // With data input cells enabled the drop is declined, so it falls to other handlers.
    val useDataInputCells = JupyterDataInputSettings.inputCellsEnabled(editor)
    if (useDataInputCells) return false

    val project = editor.project ?: return false
    // canHandle reads the PSI file, so it has to run inside a read action.
    val canHandleResult = readAction { canHandle(e.project, e.editor!!) }
    if (!canHandleResult) return false

    val currentLine = editor.caretModel.currentCaret.logicalPosition.line
    val currentCell = NotebookCellLines.get(editor).getCell(currentLine)
    // The image branch applies only when the caret's cell is markdown and at least one image was
    // dropped; non-image files in that same drop are then ignored.
    if (currentCell?.type == CellType.MARKDOWN) {
      val imageFiles = e.files.filter { isImageFile(it) }

      if (imageFiles.isNotEmpty()) {
        val manager = NotebookCellInlayManager.get(editor)
        val cell = manager?.getCell(currentCell)

        // a drop onto a rendered markdown cell is reported as handled without inserting anything
        if (cell != null && cell.getMarkdownRendered())
          return true

        return handleImageDropInMarkdownCell(editor, project, imageFiles)
      }
    }

    // Splits the drop into generated cell texts and files that no handler accepted.
    val (generatedCells, othersFiles) = readAction { Manager.proceedFiles(e.files, editor) }

    // If no cells were generated the result is false, and the leftover files are not opened here
    // either.
    if (generatedCells.isEmpty())
      return false

    // Failures during insertion, including a missing insertion cell, are logged and turn the
    // result to false; the leftover files are still opened afterwards.
    val result = try {
      insertAndRunCells(editor, project, generatedCells.joinToString("\n"))
      true
    }
    catch (e: Exception) {
      Logger.getInstance(JupyterFileDropHandler::class.java).warn("Error during cells creation on drag and drop with code $generatedCells", e)
      false
    }

    if (othersFiles.isNotEmpty()) {
      // insert in new tab
      project.service<FileDropManager>().openFilesInTab(editor, othersFiles)
    }

    return result
  }

  private fun isImageFile(file: File): Boolean {
    val imageExtensions = setOf("png", "jpg", "jpeg", "gif", "svg", "webp")
    // The extension is lowercased, so "PNG" and "png" both match.
    val fileExtension = PathUtil.getFileExtension(file.path)?.lowercase(Locale.ROOT)
    return fileExtension in imageExtensions
  }

  private suspend fun handleImageDropInMarkdownCell(
    editor: EditorImpl,
    project: Project,
    imageFiles: List<File>,
  ): Boolean {

    // An empty result means there was no PSI file for the document, and the drop is reported as
    // not handled.
    val content = readAction {
      val psiFile = PsiDocumentManager.getInstance(project).getPsiFile(editor.document) ?: return@readAction ""

      // Without a containing directory currentDir stays null and absolute image paths are written.
      val currentDir = psiFile.containingDirectory?.virtualFile?.let {
        it.fileSystem.getNioPath(it)
      }

      imageFiles.joinToString("\n") {
        markdownForImage(currentDir, it)
      }
    }
    if (content.isEmpty())
      return false

    WriteCommandAction.writeCommandAction(project)
      .withName(JupyterFileDropHandler::class.java.name)
      .run<Throwable> {
        val caret = editor.caretModel.currentCaret
        editor.document.insertString(caret.offset, content)
        // Moving the caret past the inserted text leaves it after the last link.
        caret.moveToOffset(caret.offset + content.length)
      }

    return true
  }

  private fun insertAndRunCells(editor: EditorImpl, project: Project, generatedCells: String) {
    val currentLine = editor.caretModel.currentCaret.logicalPosition.line
    val cellLines = NotebookCellLines.get(editor)
    // Counts the cells from the top through the caret's cell, which is also the index of the first
    // inserted cell. For example, with the caret in the cell of ordinal 2 this is 3, new cells go
    // in at ordinal 3, and pointers 3 until 3 + n are executed.
    val cellsBefore = editor.getCells(0..currentLine).size
    val interval = cellLines.getCells(currentLine..currentLine).firstOrNull()
                   ?: error("Can't find cell insertion position")

    WriteCommandAction.writeCommandAction(project)
      .withName(JupyterFileDropHandler::class.java.name)
      .run<Throwable> {
        val cellCountToExecute = with(NotebookCellLinesDocumentUtils) {
          editor.document.insertCells(cellLines,
                                      generatedCells,
                                      interval.ordinal + 1)
        }.size

        // The PSI is committed for the changed document before the cell pointers are collected and
        // execution is launched.
        PsiDocumentManager.getInstance(project).commitDocument(editor.document)
        val cellPointers = editor.getAllIntervalPointers().subList(cellsBefore, cellsBefore + cellCountToExecute)
        val virtualFile = editor.virtualFile!!

        val notebookVirtualFile = BackedNotebookVirtualFile.takeBackend(virtualFile)
        // Execution is only scheduled here; it runs in the background after this write command.
        launchBackground(JupyterFileDropHandlerInsertAndRunCellsClosure1x1(project, notebookVirtualFile, cellPointers))
      }
  }

  private fun canHandle(project: Project, editor: Editor): Boolean {
    if (editor.isDisposed) return false
    if (!editor.document.isWritable) return false
    val file = PsiDocumentManager.getInstance(project).getPsiFile(editor.document) ?: return false
    return file.fileType.isJupyterLanguage
  }

  private fun markdownForImage(currentDir: Path?, file: File): CharSequence {
    // Example: currentDir /a/b and file /a/b/img/x y.png give "img/x y.png", rendered as ![x
    // y.png](img/x%20y.png).
    val path = if (currentDir != null) {
      // if the current file isn't in the same filesystem as `file,` then path won't be converted to relative
      runCatching { file.toPath().relativeTo(currentDir) }.getOrNull() ?: file.toPath()
    }
    else {
      file.toPath()
    }

    // Backslashes become slashes so the path splits into segments the same way on every platform.
    val pathString = path.toString().replace('\\', '/')

    // Each segment is encoded separately so the slashes between them stay literal; a leading slash
    // survives as an empty first segment.
    val escapedPath = pathString.split('/').joinToString("/") { it.encodeSegment() }

    return "![${file.name}](${escapedPath})"
  }

  /**
   * URLEncoder turns spaces into '+', which is replaced with %20; a literal '+' is already encoded
   * as %2B, so the replacement cannot touch it. The platform default charset is used.
   */
  private fun String.encodeSegment() = URLEncoder.encode(this, Charset.defaultCharset()).replace("+", "%20")

  private object Manager {
    fun proceedFiles(fileListData: Collection<File>, editor: EditorImpl): Pair<List<String>, List<File>> {
      // Only regular files are kept, so directories are neither converted nor opened; files
      // without an extension are grouped under the null key.
      val extensionByFile = fileListData.asSequence().filter { it.isFile }.groupBy { PathUtil.getFileExtension(it.path)?.lowercase() }
      val generatedCells = mutableListOf<String>()
      val cellEditHelper = NotebookCellLinesEditHelper.getOrNull(editor)!!
      val othersFiles = mutableListOf<File>()

      for ((ext, files) in extensionByFile) {
        if (ext == null) {
          othersFiles.addAll(files)
          continue
        }

        // The handler is chosen from the notebook and the lowercase extension, so every file in
        // one group uses the same handler.
        val handler = getNotebookFileOrNull(editor)?.let { notebookFile -> TableDataFileDropHandler.findApplicable(notebookFile.notebook, ext) }
        if (handler == null) {
          othersFiles.addAll(files)
          continue
        }

        // One usage event is recorded per extension group, carrying the number of files in it.
        DataDropHandlerCollector.readingTableDataCellCreated(handler, files.size, editor.virtualFile!!.fileType)

        // The index passed to the context is the file's position within its extension group, not
        // within the whole drop.
        generatedCells.addAll(files.mapIndexed { index, file ->
          val notebookFile = getNotebookFileOrNull(editor)!!
          val project = editor.project!!
          val code = handler.generateCellCode(TableDataFileDropHandlerContext(notebookFile, ext, project, file, DataInputCodeGenerationContext.ON_DROP, index))
          // The generated code is trimmed and wrapped as code cell text; handleDrop joins these
          // texts with newlines before inserting them.
          cellEditHelper.makeCell(code.trim().toString(), CellType.CODE)!!
        })
      }
      return Pair(generatedCells, othersFiles)
    }
  }
}
