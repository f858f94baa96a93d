package com.intellij.jupyter.core.core.impl.file.singleFile

import com.intellij.jupyter.core.core.impl.file.JupyterNotebookLanguageUtils
import com.intellij.jupyter.core.jupyter.helper.jupyterNotebookOrNull
import com.intellij.jupyter.core.jupyter.helper.JupyterFileUtils
import com.intellij.openapi.fileEditor.impl.LoadTextUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.transformer.TextPresentationTransformer
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType
import java.io.StringWriter

/**
 * #### Persistent presentation
 * The openable representation of the file.
 *
 * This data should be saved on disk.
 *
 * #### Non-Persistent presentation
 * The representation of the file that is used to work in the IDEA system.
 *
 * This data should not be saved to disk.
 */
class JupyterTextPresentationTransformer: TextPresentationTransformer {
  /**
   * From Persistent to Non-Persistent presentation
   */
  override fun fromPersistent(text: CharSequence, virtualFile: VirtualFile): CharSequence {
    // An empty file opens as a notebook with a single empty code cell, not as empty text.
    if (text.isEmpty()) {
      return getEmptyNotebookSource()
    }
    // Text that is not a JSON object is passed through unchanged.
    if (!text.startsWith("{")){
      return text
    }
    val notebook = JupyterFileUtils.readNotebookOrNull(text)
    JupyterNotebookLanguageUtils.setNotebookLanguage(virtualFile, notebook?.language)
    // JSON that cannot be parsed also falls back to the empty notebook, so the file still opens.
    return notebook?.asSource() ?: getEmptyNotebookSource()
  }

  /**
   * From Non-Persistent to Persistent presentation.
   */
  override fun toPersistent(text: CharSequence, virtualFile: VirtualFile): CharSequence {
    // Prefers the cached model and only rebuilds from source when no model is loaded. The text
    // argument is not used.
    val jupyterNotebook = virtualFile.jupyterNotebookOrNull ?: JupyterFileUtils.restoreJupyterNotebookFromSource(virtualFile)
    val writer = StringWriter()
    // Writes the JSON with the separator the file had on disk.
    val lineSeparator = LoadTextUtil.detectLineSeparator(virtualFile, true)
    jupyterNotebook.writeJson(writer, lineSeparator)
    return writer.toString()
  }

  private fun getEmptyNotebookSource(): CharSequence {
    val newNotebook = JupyterFileUtils.createEmptyNotebook()
    newNotebook.addCell {
      source = ""
      cellType = JupyterCellType.CODE
    }
    return newNotebook.asSource()
  }
}
