// Stand-in for the host Python plug-in's PSI element of Python code: a range of its file's text, in a tree of elements.
package com.jetbrains.python.psi.impl

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.jetbrains.python.psi.PyElement

open class PyElementImpl(private val file: PyFileImpl, private val range: TextRange) : PyElement {
  internal var parentElement: PsiElement = file
  internal val childElements = mutableListOf<PsiElement>()

  override fun getProject(): Project = file.project
  override fun getContainingFile(): PsiFile = file
  override fun getParent(): PsiElement = parentElement
  override fun getChildren(): Array<PsiElement> = childElements.toTypedArray()
  override fun getTextRange(): TextRange = range
  override fun getText(): String = file.text.substring(range.startOffset, range.endOffset)
  override fun toString(): String = "${javaClass.simpleName}($text)"
}
