/*
 * Converts between the JSON stored in a notebook file on disk and the text of the editor document,
 * but only when single-file mode is on. On load it lifts the size check and parses the JSON into a
 * notebook. An empty text, or a notebook with no cells, gets one code cell. It then binds the
 * notebook to the virtual file and returns the notebook's source form; if the file already had a
 * notebook, change and output notices are sent on the EDT. On save it ignores the document text
 * and writes the file's notebook as JSON with "\n" separators, so a load must come first.
 */
package com.intellij.jupyter.core.core.impl.file.singleFile

import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchEdt
import com.intellij.jupyter.core.jupyter.helper.JupyterFileUtils
import com.intellij.jupyter.core.jupyter.helper.jupyterNotebookOrNull
import com.intellij.jupyter.core.jupyter.nbformat.allOutputsUpdated
import com.intellij.jupyter.core.jupyter.nbformat.notifyNotebookChanged
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebookBase
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebookConverter
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebookSchemaFactory
import com.intellij.jupyter.core.jupyter.nbformat.schema.JupyterNotebookSchemaVersion
import com.intellij.notebooks.jupyter.core.jupyter.JupyterFileType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.impl.converter.FileTextConverter
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.SingleRootFileViewProvider
import java.io.IOException
import java.io.StringWriter
import kotlin.math.max
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterFileRegistry

internal class JupyterFileTextConverter : FileTextConverter {
  override fun isApplicable(virtualFile: VirtualFile): Boolean {
    return JupyterFileRegistry.useSingleFile && virtualFile.extension == JupyterFileType.defaultExtension
  }

  /**
   * Takes the larger of the two limits: a registry limit of 5 and a caller limit of 3 yields 5.
   */
  override fun getFileSizeLoadLimit(virtualFile: VirtualFile, limit: Int): Int {
    return max(JupyterFileRegistry.fileSizeLimit, limit)
  }

  override fun convertToSaveTextToFile(text: String, virtualFile: VirtualFile): String {
    // The passed text is not used; the output comes from the notebook held for the file, and a
    // file without one fails here.
    val notebook = virtualFile.jupyterNotebookOrNull ?: error("Try to save file ${virtualFile.path} with wrong format")
    val writer = StringWriter()
    notebook.writeJson(writer, lineSeparator = "\n")
    return writer.toString()
  }

  override fun convertToLoadDocumentFromFile(text: CharSequence, virtualFile: VirtualFile): CharSequence {
    // we override the load limits
    SingleRootFileViewProvider.doNotCheckFileSizeLimit(virtualFile)
    val fileName = virtualFile.path
    val newNotebook = readNotebook(fileName, text)

    // Notify listeners when the file already had a notebook
    val isUpdated = virtualFile.jupyterNotebookOrNull != null
    val notebook = SingleFileBackedNotebookVirtualFile.create(virtualFile, newNotebook, ApplicationManager.getApplication()).notebook
    if (isUpdated) {
      // The notices run later on the EDT, after the document text has been returned.
      launchEdt {
        notebook.notifyNotebookChanged()
        notebook.allOutputsUpdated()
      }
    }
    return notebook.asSource()
  }

  private fun readNotebook(fileName: String, text: CharSequence): JupyterNotebookBase {
    try {
      if (text.isEmpty()) {
        // Empty text becomes a schema 4.5 notebook holding one code cell.
        val notebook = JupyterFileUtils.createEmptyNotebook(JupyterNotebookSchemaVersion(4, 5))
        notebook.addCell {
          this.cellType = JupyterCellType.CODE
        }
        return notebook
      }

      // A top-level JSON value that is not an object, such as an array, makes this cast throw,
      // which is reported as an IOException below.
      val json = jackson.readTree(text.toString()) as ObjectNode

      val schema = JupyterNotebookSchemaFactory.createSchema(json)
      // Loaded as every other read is, so cells saved in another form (data input cells) come back as they were.
      return JupyterNotebookBase(json, schema).also {
        JupyterNotebookConverter.convertAfterLoading(it)
        // A notebook without cells opens with one code cell, as an empty file does: its text would be one raw cell.
        if (it.cellsCount() == 0) it.addCell { cellType = JupyterCellType.CODE }
      }
    }
    catch (t: Throwable) {
      // Any failure, including cast or schema errors, is wrapped with the file path as an
      // IOException.
      throw IOException("Cannot read file $fileName", t)
    }
  }
}
