/*
 * Reads Jupyter notebooks from virtual files or text into JupyterNotebookBase, and rebuilds a
 * notebook's cells from a document's text. Reading first unwraps light files to their Jupyter
 * origin. It then parses JSON with Jackson, builds a schema from that JSON, runs the load-time
 * converter and records the file's notebook language. The OrNull variants log failures and return
 * null. Restoring splits the document into cell intervals, then updates, appends or drops notebook
 * cells until the counts match.
 */
package com.intellij.jupyter.core.jupyter.helper

import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.core.impl.file.JupyterNotebookLanguageUtils
import com.intellij.jupyter.core.jupyter.editor.JupyterCellLinesProvider
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebookBase
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebookConverter
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebookSchemaFactory
import com.intellij.jupyter.core.jupyter.nbformat.schema.JupyterNotebookSchemaVersion
import com.intellij.notebooks.jupyter.core.jupyter.JupyterFileType
import com.intellij.notebooks.visualization.getContentText
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.impl.LoadTextUtil
import com.intellij.openapi.util.io.FileUtilRt
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.testFramework.LightVirtualFile
import com.intellij.util.PlatformUtils
import com.intellij.util.SlowOperations
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType
import java.io.IOException
import java.util.concurrent.CancellationException

object JupyterFileUtils {
  fun readNotebookOrNull(file: VirtualFile): JupyterNotebookBase? {
    // A light file with no original has nothing to read from, so it gives null without logging.
    if (file is LightVirtualFile && file.originalFile == null) return null
    return try {
      readNotebook(file)
    }
    catch (t: Throwable) {
      // Cancellation is rethrown so that a cancelled read is not turned into a null result.
      if (t is CancellationException) throw t
      Logger.getInstance(JupyterFileUtils::class.java).warn("Cannot read file ${file.path}", t)
      null
    }
  }

  fun readNotebookOrNull(text: CharSequence, fileName: String = "unknown"): JupyterNotebookBase? {
    return try {
      readNotebook(text)
    }
    catch (t: Throwable) {
      // A failure to parse text is logged at info level under the given file name and becomes
      // null.
      Logger.getInstance(JupyterFileUtils::class.java).info("Cannot read file ${fileName}", t)
      null
    }
  }

  /**
   * Get notebook from virtual file.
   *
   * Prefer [readNotebookOrNull] when a read failure should not throw.
   */
  fun readNotebook(file: VirtualFile): JupyterNotebookBase {
    // All reading uses the origin file, so a light copy of a notebook reads its source's bytes.
    val originalFile = getOriginalFile(file)

    val fileSize = originalFile.length
    // Empty files, and every file in the JetBrains client, get a fresh notebook with one empty
    // code cell instead of parsed content.
    if (fileSize == 0L || PlatformUtils.isJetBrainsClient()) {
      return createEmptyNotebook().apply {
        addCell { cellType = JupyterCellType.CODE }
        // The language is registered on the origin file here, just as in the parsing path below.
        JupyterNotebookLanguageUtils.setNotebookLanguage(originalFile, language)
      }
    }

    SlowOperations.assertSlowOperationsAreAllowed()

    // At most LARGE_FOR_CONTENT_LOADING bytes are read and then decoded to text using the file's
    // encoding.
    val cachedBytes = originalFile.getInputStream().use { it.readNBytes(FileUtilRt.LARGE_FOR_CONTENT_LOADING) }
    val text = LoadTextUtil.getTextByBinaryPresentation(cachedBytes, originalFile, true, true, false)!!
    return try {
      // Files below the limit were read whole above and are parsed from that text. Larger ones
      // would be truncated there, so Jackson parses them from a fresh input stream.
      val json: ObjectNode = if (fileSize < FileUtilRt.LARGE_FOR_CONTENT_LOADING) {
        jackson.readTree(text.toString()) as ObjectNode
      }
      else {
        jackson.readTree(originalFile.getInputStream()) as ObjectNode
      }
      val notebook = initFromJson(json)
      JupyterNotebookLanguageUtils.setNotebookLanguage(originalFile, notebook.language)
      notebook
    }
    catch (t: Throwable) {
      if (t is CancellationException) throw t
      // Any other failure is wrapped in an IOException naming the origin file's path.
      throw IOException("Cannot read file ${originalFile.path}", t)
    }
  }

  fun readNotebook(text: CharSequence): JupyterNotebookBase {
    // The cast throws if the JSON root is not an object, for example a top-level array.
    val json = jackson.readTree(text.toString()) as ObjectNode
    return initFromJson(json)
  }

  /**
   * Defaults to schema version 4.5, and the notebook is built from that schema's empty template.
   */
  fun createEmptyNotebook(schemaVersion : JupyterNotebookSchemaVersion = JupyterNotebookSchemaVersion(4,
                                                                                                      5)
  ) : JupyterNotebookBase{
    val schema = JupyterNotebookSchemaFactory.createSchema(schemaVersion)
    return JupyterNotebookBase(schema.createEmptyNotebook(), schema)
  }

  internal fun restoreJupyterNotebookFromSource(virtualFile: VirtualFile):JupyterNotebookBase {
    // A loaded document is required, and a missing one fails with IllegalStateException.
    val document = checkNotNull(FileDocumentManager.getInstance().getDocument(virtualFile)) {
      "Try to save file ${virtualFile.path} without cached data and without document"
    }
    // The file's own notebook, or an empty one if it cannot be read, is the base that the
    // document's cells are written into.
    val notebook = readNotebookOrNull(virtualFile) ?: createEmptyNotebook()
    val jsonNotebook = restoreNotebookFromDocument(document, notebook)
    return jsonNotebook
  }

  /**
   * Walks chains of light files whose original is a Jupyter file. It stops at a light file that
   * refers to itself, or whose content is raw JSON.
   */
  fun getOriginalFile(virtualFile: VirtualFile): VirtualFile =
    if (virtualFile is LightVirtualFile
        && (virtualFile.originalFile != virtualFile)
        && !isJsonFile(virtualFile)
        && virtualFile.originalFile?.fileType == JupyterFileType)
      getOriginalFile(virtualFile.originalFile)
    else virtualFile

  /**
   * Wraps the text in a standalone DocumentImpl, so cell intervals can be computed without a real
   * file.
   */
  internal fun restoreJsonFromText(text: CharSequence, notebook: JupyterNotebook = createEmptyNotebook()): JupyterNotebook =
    restoreNotebookFromDocument(DocumentImpl(text), notebook)

  internal fun initFromJson(json: ObjectNode): JupyterNotebookBase {
    val schema = JupyterNotebookSchemaFactory.createSchema(json)
    val notebook = JupyterNotebookBase(json, schema)

    // Every loaded notebook passes through the load-time converter before any caller sees it.
    JupyterNotebookConverter.convertAfterLoading(notebook)

    return notebook
  }

  private fun restoreNotebookFromDocument(document: Document, notebook: JupyterNotebook): JupyterNotebookBase {
    // Intervals come from a new provider over the document, not from an editor's cell lines.
    val cellLines = JupyterCellLinesProvider().create(document)
    val intervals = cellLines.intervals

    // Example: 5 intervals and 3 cells give 3 updated, 2 added and 0 removed. 2 intervals and 4
    // cells give 2 updated, 0 added and 2 removed. At most one of the add and remove counts is
    // nonzero.
    val toUpdateCounts = minOf(intervals.size, notebook.cellsCount())
    val toAddNewCells = maxOf(0, intervals.size - notebook.cellsCount())
    val toRemoveNewCells = maxOf(0, notebook.cellsCount() - intervals.size)

    for (i in 0 until toUpdateCounts) {
      val cell = notebook.getCell(i)
      val interval = intervals[i]
      cell.source = document.getContentText(interval)
      // An interval whose type has no Jupyter mapping becomes a code cell.
      val jupyterCellType = with(JupyterCellLinesProvider.Util) { interval.jupyterCellType } ?: JupyterCellType.CODE
      cell.cellType = jupyterCellType
    }

    // Added cells take the indices after the updated ones, so with 5 intervals and 3 cells this
    // loop inserts at indices 3 and 4.
    for (i in intervals.size-toAddNewCells until intervals.size) {
      val interval = intervals[i]
      notebook.addCell(i) {
        it.source = document.getContentText(interval)
        it.cellType = interval.toJupyterCellType(document)
      }
    }

    // remove from the end so that earlier removals don't shift the remaining indices
    for (i in notebook.cellsCount() - 1 downTo notebook.cellsCount() - toRemoveNewCells) {
      notebook.removeCell(i)
    }

    // The cast throws if the given notebook is some other JupyterNotebook implementation.
    return notebook as JupyterNotebookBase
  }

  /**
   * A light file counts as JSON when its content starts with '{'.
   */
  private fun isJsonFile(virtualFile: LightVirtualFile) = virtualFile.content.startsWith("{")
}
