package org.jetbrains.plugins.notebooks.psi.jupyter.psi

import com.intellij.extapi.psi.PsiFileBase
import com.intellij.notebooks.jupyter.core.jupyter.JupyterLanguage
import com.intellij.psi.FileViewProvider
import org.jetbrains.plugins.notebooks.psi.core.api.psi.NotebookPsiFile

/**
 * The PSI file of a Jupyter notebook in its text (template) presentation.
 */
class JupyterFile(viewProvider: FileViewProvider) : PsiFileBase(viewProvider, JupyterLanguage), NotebookPsiFile {
  override fun toString(): String = "Jupyter notebook"
}
