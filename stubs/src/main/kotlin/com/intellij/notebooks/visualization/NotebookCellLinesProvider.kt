// Stand-in for the host's per-language builder of a notebook document's cell lines.
package com.intellij.notebooks.visualization

import com.intellij.lang.LanguageExtension
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiDocumentManager

interface NotebookCellLinesProvider : IntervalsGenerator {
  fun create(document: Document): NotebookCellLines

  companion object : LanguageExtension<NotebookCellLinesProvider>("org.jetbrains.plugins.notebooks.notebookCellLinesProvider") {
    /** Builds the cell lines of the editor's document with the provider of its file's language (its PSI file's, else its file type's), once per document. */
    fun install(editor: Editor): NotebookCellLines? {
      editor.document.getUserData(NotebookCellLines.KEY)?.let { return it }
      val language = editor.project?.let { PsiDocumentManager.getInstance(it).getPsiFile(editor.document)?.language }
                     ?: (com.intellij.openapi.fileEditor.FileDocumentManager.getInstance().getFile(editor.document)?.fileType as? com.intellij.openapi.fileTypes.LanguageFileType)?.language
                     ?: return null
      val cellLines = forLanguage(language)?.create(editor.document) ?: return null
      editor.document.putUserData(NotebookCellLines.KEY, cellLines)
      return cellLines
    }
  }
}
