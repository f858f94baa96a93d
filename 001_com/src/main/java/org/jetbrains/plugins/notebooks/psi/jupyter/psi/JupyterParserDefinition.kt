package org.jetbrains.plugins.notebooks.psi.jupyter.psi

import com.intellij.lang.ParserDefinition
import com.intellij.psi.FileViewProvider
import com.intellij.psi.PsiFile

/**
 * Makes the PSI file of a Jupyter notebook's document: a [JupyterFile].
 */
class JupyterParserDefinition : ParserDefinition {
  override fun createFile(viewProvider: FileViewProvider): PsiFile = JupyterFile(viewProvider)
}
