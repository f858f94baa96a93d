// Stand-in for the host's Kotlin helpers over PSI elements: the offsets of an element's text.
package com.intellij.psi.util

import com.intellij.psi.PsiElement

val PsiElement.startOffset: Int get() = textRange.startOffset

val PsiElement.endOffset: Int get() = textRange.endOffset

val PsiElement.elementType: com.intellij.psi.tree.IElementType? get() = node?.elementType
