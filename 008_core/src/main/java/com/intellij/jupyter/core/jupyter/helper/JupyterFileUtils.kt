/*
 * Reads Jupyter notebooks from virtual files or text into JupyterNotebookBase models, creates
 * empty notebooks, and writes editor document text back into notebook cells. Reading resolves the
 * original file, parses JSON with the shared jackson mapper, then calls initFromJson, which picks
 * a schema from the JSON and runs the post-load converter. Restoring splits a document into cell
 * intervals with JupyterCellLinesProvider and copies each interval's text into the cell with the
 * same ordinal.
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
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.thisLogger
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

object JupyterFileUtils {

  /**
   * Any Throwable, including the IOException from readNotebook, yields null; it is logged at error
   * level only in an internal application outside unit-test mode, otherwise at info.
   */
  fun readNotebookOrNull(file: VirtualFile): JupyterNotebookBase? {
    return try {
      readNotebook(file)
    }
    catch (t: Throwable) {
      if (ApplicationManager.getApplication().isInternal && !ApplicationManager.getApplication().isUnitTestMode) {
        thisLogger().error("Cannot read file ${file.path}", t)
      }
      else {
        thisLogger().info("Cannot read file ${file.path}", t)
      }
      null
    }
  }

  /**
   * fileName is used only in the log message.
   */
  fun readNotebookOrNull(text: CharSequence, fileName: String = "unknown"): JupyterNotebookBase? {
    return try {
      readNotebook(text)
    }
    catch (t: Throwable) {
      thisLogger().info("Cannot read file ${fileName}", t)
      null
    }
  }

  fun readNotebook(file: VirtualFile): JupyterNotebookBase {
    // Reads file contents, so callers must be in a context where slow operations are allowed.
    SlowOperations.assertSlowOperationsAreAllowed()

    // Size and bytes come from the resolved original, not from a light copy.
    val originalFile = getOriginalFile(file)

    val fileSize = originalFile.length
    // An empty file, or running as a JetBrains client, skips parsing and yields a new notebook
    // with one code cell; its language is still recorded for the file.
    if (fileSize == 0L || PlatformUtils.isJetBrainsClient()) {
      return createEmptyNotebook().apply {
        addCell {
          cellType = JupyterCellType.CODE
        }
        JupyterNotebookLanguageUtils.setNotebookLanguage(originalFile, language)
      }
    }
    // At most LARGE_FOR_CONTENT_LOADING bytes are read here.
    val allBytes = originalFile.getInputStream().use { it.readNBytes(FileUtilRt.LARGE_FOR_CONTENT_LOADING) }
    val text = LoadTextUtil.getTextByBinaryPresentation(allBytes, originalFile, true, true, false)

    return try {
      // allBytes is capped at the limit, so files at or above it are parsed from a fresh stream
      // instead of the truncated text.
      val json = if (fileSize < FileUtilRt.LARGE_FOR_CONTENT_LOADING) {
        // A JSON root that is not an object fails this cast and is wrapped below like a parse
        // error.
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
      // Wraps only parse and init failures, keeping the cause; errors while reading the bytes
      // above propagate unwrapped.
      throw IOException("Cannot read file ${originalFile.path}", t)
    }
  }

  /**
   * Unlike the file variant, nothing is logged or wrapped: parse errors and non-object roots
   * propagate.
   */
  fun readNotebook(text: CharSequence): JupyterNotebookBase {
    return initFromJson(jackson.readTree(text.toString()) as ObjectNode)
  }

  fun createEmptyNotebook(schemaVersion: JupyterNotebookSchemaVersion = JupyterNotebookSchemaVersion(4, 5)): JupyterNotebookBase {
    return JupyterNotebookSchemaFactory.createSchema(schemaVersion).let { schema ->
      JupyterNotebookBase(schema.createEmptyNotebook(), schema)
    }
  }

  /**
   * Needs a document for the file and fails with IllegalStateException otherwise; an unreadable
   * file falls back to an empty notebook before cell sources are taken from the document.
   */
  fun restoreJupyterNotebookFromSource(virtualFile: VirtualFile): JupyterNotebookBase {
    val document = FileDocumentManager.getInstance().getDocument(virtualFile)
                   ?: error("Try to save file ${virtualFile.path} without cached data and without document")
    val readedJson = readNotebookOrNull(virtualFile) ?: createEmptyNotebook()
    return restoreNotebookFromDocument(document, readedJson)
  }

  fun getOriginalFile(virtualFile: VirtualFile): VirtualFile {
    // Follows a LightVirtualFile to its original, recursively, only while the original differs,
    // the light content does not start with "{" and the original is a Jupyter file; otherwise the
    // given file is returned.
    return if (virtualFile is LightVirtualFile && virtualFile.originalFile != virtualFile && !isJsonFile(virtualFile)) {
      if (virtualFile.originalFile?.fileType == JupyterFileType) return getOriginalFile(virtualFile.originalFile)
      else virtualFile
    }
    else {
      virtualFile
    }
  }

  /**
   * The given notebook is modified in place; by default a fresh empty notebook is filled.
   */
  fun restoreJsonFromText(text: CharSequence, notebook: JupyterNotebook = createEmptyNotebook()): JupyterNotebook {
    val document = DocumentImpl(text)

    return restoreNotebookFromDocument(document, notebook)
  }

  /**
   * The schema is chosen from the JSON itself, and convertAfterLoading runs before the notebook is
   * returned.
   */
  fun initFromJson(json: ObjectNode): JupyterNotebookBase {
    val schema = JupyterNotebookSchemaFactory.createSchema(json)
    val notebook = JupyterNotebookBase(json, schema)
    JupyterNotebookConverter.convertAfterLoading(notebook)
    return notebook
  }

  /**
   * Mutates the passed notebook; the final cast fails if it is not a JupyterNotebookBase.
   */
  private fun restoreNotebookFromDocument(document: Document, notebook: JupyterNotebook): JupyterNotebookBase {
    val cells = JupyterCellLinesProvider().create(document).intervals
    for (interval in cells) {
      // An existing cell keeps its type and other fields and only gets new source; a missing one
      // is added with the interval's type.
      val cell = notebook.getCellOrNull(interval.ordinal)
      if (cell != null) {
        cell.source = interval.getContentText(document)
      }
      else {
        notebook.addCell(interval.ordinal) {
          source = interval.getContentText(document)
          cellType = interval.type.toJupyterCellType()
        }
      }
    }
    // cells beyond the document's intervals are emptied
    for (j in cells.size..notebook.cellsCount()) {
      // The range end is inclusive, so null stops it: with 3 intervals and 5 cells, indices 3 and
      // 4 are cleared and index 5 breaks. Cells are cleared, not removed, so the count is
      // unchanged.
      val cell = notebook.getCellOrNull(j) ?: break
      cell.source = ""
    }
    return notebook as JupyterNotebookBase
  }

  /**
   * Checks only whether the content starts with an opening brace.
   */
  private fun isJsonFile(virtualFile: LightVirtualFile): Boolean {
    val content = virtualFile.content
    return content.startsWith("{")
  }
}
