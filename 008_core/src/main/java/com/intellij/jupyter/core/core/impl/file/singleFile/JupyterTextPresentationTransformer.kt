/*
 * Converts between a notebook file's stored JSON and the text shown in its document, in
 * single-file mode only. Reading parses the JSON into a notebook and renders it with asSource.
 * Writing serializes the notebook attached to the file, or one from
 * restoreJupyterNotebookFromSource, back to JSON with the file's line separator.
 */
package com.intellij.jupyter.core.core.impl.file.singleFile

import com.intellij.jupyter.core.jupyter.helper.JupyterFileUtils
import com.intellij.jupyter.core.jupyter.helper.getJupyterNotebookOrNull
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.openapi.fileEditor.impl.LoadTextUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.transformer.TextPresentationTransformer
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterFileRegistry
import java.io.StringWriter

class JupyterTextPresentationTransformer : TextPresentationTransformer {
  override fun fromPersistent(text: CharSequence, virtualFile: VirtualFile): CharSequence {
    if (!JupyterFileRegistry.useSingleFile) return text
    // An empty file becomes a new notebook holding a single empty code cell.
    if (text.isEmpty()) {
      // empty file
      return JupyterFileUtils.createEmptyNotebook().apply {
        addCell {
          source = ""
          cellType = JupyterCellType.CODE
        }
      }.asSource()
    }
    if (!text.startsWith("{")) return text // not notebook JSON

    return text.let { source -> JupyterFileUtils.readNotebook(source).asSource() }
  }

  override fun toPersistent(text: CharSequence, virtualFile: VirtualFile): CharSequence {
    if (!JupyterFileRegistry.useSingleFile) return text

    // The passed text is not read here; the saved content comes entirely from the notebook model.
    val notebook = virtualFile.getJupyterNotebookOrNull() ?: JupyterFileUtils.restoreJupyterNotebookFromSource(virtualFile) as JupyterNotebook

    return StringWriter().also { writer ->
      notebook.writeJson(writer, LoadTextUtil.detectLineSeparator(virtualFile, true))
    }.toString()
  }
}
