package org.jetbrains.plugins.notebooks.psi.jupyter.psi

import com.intellij.psi.PsiElement
import org.jetbrains.plugins.notebooks.psi.core.api.psi.NotebookPsiCell

/**
 * A cell of a Jupyter notebook's PSI file ([JupyterFile]).
 */
interface JupyterPsiCell : NotebookPsiCell {
  /** The cell's code source: the part after its marker line (the last child; the cell itself without children). */
  val source: PsiElement get() = children.lastOrNull() ?: this
}
