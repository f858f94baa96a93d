/*
 * Tells whether a PSI element, or the file that contains it, has Jupyter as its view provider's
 * base language.
 */
package com.intellij.jupyter.core.jupyter

import com.intellij.notebooks.jupyter.core.jupyter.JupyterLanguage
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
fun PsiElement.isJupyterFile(): Boolean {
  val element = this as? PsiFile ?: this.containingFile
  return element.viewProvider.baseLanguage is JupyterLanguage
}
