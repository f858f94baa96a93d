package org.jetbrains.plugins.notebooks.psi.jupyter.psi

import com.intellij.lang.ParserDefinition
import com.intellij.notebooks.jupyter.core.jupyter.JupyterLanguage
import com.intellij.psi.FileViewProvider
import com.intellij.psi.PsiFile
import com.intellij.psi.templateLanguages.TemplateDataElementType

/**
 * Makes the PSI file of a Jupyter notebook's document: a [JupyterFile].
 */
class JupyterParserDefinition : ParserDefinition {
  /**
   * Only the file is built here; its cell tree comes from JupyterTreeNode.parse when JupyterFile's
   * children are asked for.
   */
  override fun createFile(viewProvider: FileViewProvider): PsiFile = JupyterFile(viewProvider)

  companion object {
    /** The cells' sources are the code of the cells' language; in its tree the rest of the notebook's text is [JupyterTemplateTypes.OUTER]. */
    @JvmField
    val TEMPLATE_DATA = TemplateDataElementType("JUPYTER_TEMPLATE_DATA", JupyterLanguage, JupyterTypes.CODE_SOURCE, JupyterTemplateTypes.OUTER)
  }
}
