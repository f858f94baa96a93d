/*
 * Supplies line commenters for notebook files; canProcess limits it to NotebookPsiFile. For each
 * line it looks for a language from the notebook's specification that is a kind of both the line's
 * start and end languages. The commenter registered for that language is returned.
 */
package com.intellij.jupyter.core.core.impl.editor

import com.intellij.jupyter.core.core.api.lang.NotebookSpecification
import com.intellij.lang.Commenter
import com.intellij.lang.Language
import com.intellij.lang.LanguageCommenters
import com.intellij.openapi.editor.Editor
import com.intellij.psi.FileViewProvider
import com.intellij.psi.PsiFile
import com.intellij.psi.templateLanguages.MultipleLangCommentProvider
import org.jetbrains.plugins.notebooks.psi.core.api.psi.NotebookPsiFile

class NotebookCommentProvider : MultipleLangCommentProvider {

  override fun getLineCommenter(file: PsiFile, editor: Editor, lineStartLanguage: Language, lineEndLanguage: Language): Commenter? {
    // Null when the file's language has no notebook specification.
    val notebookSpecification = NotebookSpecification.forLanguage(file.language) ?: return null

    // Languages are tried in the specification's order and the first match wins. A line whose
    // start and end languages share no supported language gets no commenter.
    for (supportedLanguage in notebookSpecification.supportedLanguages) {
      if (supportedLanguage.isKindOf(lineStartLanguage) && supportedLanguage.isKindOf(lineEndLanguage)) {
        return LanguageCommenters.INSTANCE.forLanguage(supportedLanguage)
      }
    }

    return null
  }

  override fun canProcess(file: PsiFile, viewProvider: FileViewProvider): Boolean = file is NotebookPsiFile
}
