package org.jetbrains.plugins.notebooks.psi.core.api.psi

import com.intellij.psi.PsiFile

/**
 * The PSI file of a notebook; its children are the notebook's cells ([NotebookPsiCell]).
 */
interface NotebookPsiFile : PsiFile
