// Stand-in for the host's element type of a template's data: in a file of the template language, the text of the
// template tree's [templateElementType] elements is the data language's code; the rest of the text stands in the data
// language's tree as elements of [outerElementType].
package com.intellij.psi.templateLanguages

import com.intellij.lang.Language
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.tree.IElementType
import java.util.concurrent.ConcurrentHashMap

open class TemplateDataElementType(
  debugName: String,
  language: Language,
  val templateElementType: IElementType,
  val outerElementType: IElementType,
) : IElementType(debugName, language) {
  init {
    byTemplate[templateElementType.language] = this
  }

  /** The ranges of the template file's own text: its tree's leaves that are not data. */
  fun outerRanges(templateFile: PsiFile): List<TextRange> {
    val leaves = mutableListOf<PsiElement>()
    fun collect(element: PsiElement) {
      val children = element.children
      if (children.isEmpty()) leaves += element else children.forEach(::collect)
    }
    templateFile.children.forEach(::collect)
    return leaves.filter { it.node?.elementType != templateElementType }.mapNotNull { it.textRange }.filter { !it.isEmpty }
  }

  companion object {
    private val byTemplate = ConcurrentHashMap<Language, TemplateDataElementType>()

    /** The data type the template language declared, or null. */
    @JvmStatic
    fun forTemplate(language: Language): TemplateDataElementType? = byTemplate[language]
  }
}
