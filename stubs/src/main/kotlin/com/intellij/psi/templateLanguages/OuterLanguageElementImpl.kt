// Stand-in for the host's outer element: a piece of a template's own text in the syntax tree of its data language.
package com.intellij.psi.templateLanguages

import com.intellij.lang.ASTNode
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.impl.source.tree.LeafPsiElement
import com.intellij.psi.tree.IElementType

class OuterLanguageElementImpl(type: IElementType, private val file: PsiFile, private val range: TextRange) :
  LeafPsiElement(type, range.substring(file.text)), ASTNode {
  override fun getProject(): Project = file.project
  override fun getContainingFile(): PsiFile = file
  /**
   * Always the file in this stub; in the platform, the element's parent in its tree.
   */
  override fun getParent(): PsiElement = file
  override fun getTextRange(): TextRange = range
  override fun getNode(): ASTNode = this
  override fun getPsi(): PsiElement = this
  override fun toString(): String = "OuterLanguageElement($text)"
}
