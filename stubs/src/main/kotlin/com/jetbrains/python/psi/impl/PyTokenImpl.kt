// Stand-in for the host's leaf of a Python syntax tree: one token (a name, number, string or operator).
package com.jetbrains.python.psi.impl

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.impl.source.tree.LeafPsiElement
import com.intellij.psi.tree.IElementType

class PyTokenImpl(type: IElementType, private val file: PyFileImpl, private val range: TextRange, private val parent: PsiElement) :
  LeafPsiElement(type, file.text.substring(range.startOffset, range.endOffset)) {
  override fun getProject(): Project = file.project
  override fun getContainingFile(): PsiFile = file
  override fun getParent(): PsiElement = parent
  override fun getTextRange(): TextRange = range
  override fun toString(): String = "$elementType($text)"
}
