package org.jetbrains.plugins.notebooks.psi.core.api.psi

import com.intellij.psi.PsiElement

/**
 * One cell of a [NotebookPsiFile].
 */
interface NotebookPsiCell : PsiElement
