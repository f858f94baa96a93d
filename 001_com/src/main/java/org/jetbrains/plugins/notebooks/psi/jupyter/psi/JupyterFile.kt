package org.jetbrains.plugins.notebooks.psi.jupyter.psi

import com.intellij.extapi.psi.PsiFileBase
import com.intellij.notebooks.jupyter.core.jupyter.JupyterLanguage
import com.intellij.openapi.util.TextRange
import com.intellij.psi.FileViewProvider
import com.intellij.psi.PsiElement
import org.jetbrains.plugins.notebooks.psi.core.api.psi.NotebookPsiFile
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.impl.JupyterTreeNode

/**
 * The PSI file of a Jupyter notebook in its text (template) presentation.
 */
class JupyterFile(viewProvider: FileViewProvider) : PsiFileBase(viewProvider, JupyterLanguage), NotebookPsiFile {
  /** The notebook element of the text it was parsed from, with that text's modification stamp. */
  private var parsed: Pair<Long, PsiElement>? = null

  override fun toString(): String = "Jupyter notebook"

  /**
   * Text comes from the document, not from a tree; it is empty when the view provider has no
   * document.
   */
  override fun getText(): String = viewProvider.document?.text ?: ""

  override fun getTextRange(): TextRange = TextRange(0, textLength)

  /** One element, the notebook, whose children are the cells of the document's text; parsed again when the text changes. */
  @Synchronized
  override fun getChildren(): Array<PsiElement> {
    val document = viewProvider.document ?: return emptyArray()
    // The cached notebook is reused only while the modification stamp is unchanged; any edit
    // reparses the whole text. @Synchronized keeps two threads from parsing and storing at once.
    val notebook = parsed?.takeIf { it.first == document.modificationStamp }?.second
                   ?: JupyterTreeNode.parse(this, document.charsSequence.toString()).psi.also { parsed = document.modificationStamp to it }
    // Always exactly one child, the notebook node.
    return arrayOf(notebook)
  }
}
