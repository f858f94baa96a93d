/*
 * Converts notebook files between their stored JSON and the source text shown in the editor.
 * fromPersistent parses JSON into source and records the notebook's language on the file;
 * toPersistent writes JSON back out from the notebook model.
 */
package com.intellij.jupyter.core.core.impl.file.singleFile

import com.intellij.jupyter.core.core.impl.file.JupyterNotebookLanguageUtils
import com.intellij.jupyter.core.jupyter.helper.getJupyterNotebookOrNull
import com.intellij.jupyter.core.jupyter.helper.JupyterFileUtils
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.openapi.fileEditor.impl.LoadTextUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.transformer.TextPresentationTransformer
import java.io.StringWriter
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

class JupyterTextPresentationTransformer : TextPresentationTransformer {
  override fun fromPersistent(text: CharSequence, virtualFile: VirtualFile): CharSequence {
    // Empty files open as a notebook with one empty code cell.
    if (text.isEmpty()) {
      return getEmptyNotebookSource()
    }
    // Text not starting like a JSON object is passed through unchanged.
    if (!text.startsWith("{")) return text
    val jsonRepresentation = JupyterFileUtils.readNotebookOrNull(text)
    // Runs even when parsing fails, then with a null language.
    JupyterNotebookLanguageUtils.setNotebookLanguage(virtualFile, jsonRepresentation?.language)

    return jsonRepresentation?.asSource()
           ?: getEmptyNotebookSource()
  }

  override fun toPersistent(text: CharSequence, virtualFile: VirtualFile): CharSequence {
    // The incoming text is not read: the JSON comes from the cached model or, without one, from a
    // model rebuilt from the file.
    val notebook = virtualFile.getJupyterNotebookOrNull()
                   ?: JupyterFileUtils.restoreJupyterNotebookFromSource(virtualFile) as JupyterNotebook
    val writer = StringWriter()
    val separator = LoadTextUtil.detectLineSeparator(virtualFile, true)
    notebook.writeJson(writer, separator)
    return writer.toString()
  }

  private fun getEmptyNotebookSource(): CharSequence {
    return JupyterFileUtils.createEmptyNotebook().apply {
      addCell {
        source = ""
        cellType = JupyterCellType.CODE
      }
    }.asSource()
  }
}
